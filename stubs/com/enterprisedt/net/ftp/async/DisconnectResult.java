/* Replacement for the edtFTPj/PRO class DisconnectResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

/**
 * The result of disconnecting.
 */
public class DisconnectResult extends AsyncResult<Void> {

    private final boolean immediate;

    public DisconnectResult(boolean immediate) {
        this.immediate = immediate;
    }

    public boolean isImmediate() {
        return immediate;
    }

    private volatile boolean alreadyDisconnected;

    public boolean isAlreadyDisconnected() {
        return alreadyDisconnected;
    }

    public void setAlreadyDisconnected(boolean alreadyDisconnected) {
        this.alreadyDisconnected = alreadyDisconnected;
    }
}
