/* Replacement for the edtFTPj/PRO class ConnectFTPTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ConnectResult;
import com.enterprisedt.net.ftp.pro.ProFTPClient;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.util.debug.Logger;

/**
 * Opens a plain FTP connection (ProFTPClient, which checks the edtFTPj/PRO licence).
 */
public class ConnectFTPTask extends ConnectTask {

    private static Logger log = Logger.getLogger("ConnectFTPTask");

    public ConnectFTPTask(FTPTaskProcessor processor, ConnectResult result, AsyncCallback.Connect callback) {
        super(processor, result, callback);
    }

    @Override
    protected ProFTPClientInterface createClient(SecureConnectionContext context) throws Exception {
        ProFTPClient client = new ProFTPClient();
        copyProxySettings(context.getProxySettings(), client.getProxySettings());
        return client;
    }

    @Override
    protected void login(ProFTPClientInterface client, SecureConnectionContext context) throws Exception {
        ProFTPClient ftp = (ProFTPClient) client;
        ftp.connect();
        ftp.login(context.getUserName(), context.getPassword());
        enableCompression(ftp, context);
    }

    /**
     * Turns MODE Z on if compression is preferred and the server has it.
     */
    static void enableCompression(ProFTPClient ftp, SecureConnectionContext context) throws Exception {
        if (context.isCompressionPreferred()) {
            try {
                ftp.enableModeZCompression();
            } catch (FTPException ex) {
                log.warn("Compression not available: " + ex.getMessage());
            }
        }
    }
}
