/* Replacement for the edtFTPj/PRO class FTPTransferType, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

/**
 * The FTP transfer types: ASCII (line endings converted) and BINARY (image).
 */
public final class FTPTransferType {

    public static final FTPTransferType ASCII = new FTPTransferType("ASCII", "A");

    public static final FTPTransferType BINARY = new FTPTransferType("BINARY", "I");

    private final String name;

    /** the code sent with TYPE */
    private final String code;

    private FTPTransferType(String name, String code) {
        this.name = name;
        this.code = code;
    }

    /**
     * @return the argument of the TYPE command for this type
     */
    String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }
}
