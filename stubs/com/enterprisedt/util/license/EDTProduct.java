/* Replacement for the edtFTPj/PRO class EDTProduct, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.util.license;

/**
 * The EnterpriseDT products a licence can cover.
 */
public final class EDTProduct {

    public static final EDTProduct EDTFTPJ_PRO = new EDTProduct("edtFTPj/PRO");

    public static final EDTProduct INTEGRAL_FTP = new EDTProduct("IntegralFTP");

    private final String name;

    private EDTProduct(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
