/* Replacement for the edtFTPj/PRO class RenameResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

/**
 * The result of renaming a file.
 */
public class RenameResult extends AsyncResult<Void> {

    private final String from;

    private final String to;

    public RenameResult(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
