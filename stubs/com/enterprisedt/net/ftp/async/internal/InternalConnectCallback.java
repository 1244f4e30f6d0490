/* Replacement for the edtFTPj/PRO class InternalConnectCallback, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ConnectResult;
import com.enterprisedt.util.debug.Logger;

/**
 * Collects the reports of the connect tasks of one connect(). On the last one it completes the
 * master result: connected if every task succeeded; otherwise it closes the connections that were
 * opened and fails with the first error.
 */
public class InternalConnectCallback implements AsyncCallback.Connect {

    private static Logger log = Logger.getLogger("InternalConnectCallback");

    private final FTPTaskProcessor processor;

    private final SecureConnectionContext context;

    private final AsyncCallback.Connect userCallback;

    private final ConnectResult master;

    private int outstanding;

    private Throwable firstError;

    public InternalConnectCallback(FTPTaskProcessor processor, int expected, SecureConnectionContext context,
                                   AsyncCallback.Connect userCallback, ConnectResult master) {
        this.processor = processor;
        this.outstanding = expected;
        this.context = context;
        this.userCallback = userCallback;
        this.master = master;
    }

    public void onConnect(ConnectResult result) {
        synchronized (this) {
            if (firstError == null && result.getThrowable() != null) {
                firstError = result.getThrowable();
            }
            if (--outstanding > 0) {
                return;
            }
        }
        if (firstError != null) {
            processor.getPool().closeAll(true);
            master.setThrowable(firstError);
        } else {
            context.setConnected(true);
            master.setSuccessful(true);
        }
        if (userCallback != null) {
            try {
                userCallback.onConnect(master);
            } catch (RuntimeException ex) {
                log.warn("Connect callback failed: " + ex);
            }
        }
        master.notifyComplete();
    }
}
