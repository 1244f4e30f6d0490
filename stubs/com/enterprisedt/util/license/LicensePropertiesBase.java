/* Replacement for the edtFTPj/PRO class LicensePropertiesBase, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.util.license;

/**
 * Checks the edtFTPj/PRO licence. This replacement cannot verify any key, so the check
 * refuses every key; only a test's own call to License.setLicensedForTesting(true) passes it.
 */
public class LicensePropertiesBase {

    LicensePropertiesBase() {
    }

    /**
     * @param products the products the caller needs a licence for
     * @throws IllegalStateException always, unless a test has set the JVM licensed
     */
    public void checkLicence(EDTProduct[] products) {
        if (License.isLicensedForTesting()) {
            return;
        }
        StringBuilder names = new StringBuilder();
        for (EDTProduct p : products) {
            names.append(names.length() > 0 ? " / " : "").append(p);
        }
        throw new IllegalStateException("The edtFTPj/PRO licence is not valid: the licence key set for '"
            + License.getLicensee() + "' is not accepted for " + names);
    }
}
