/* Replacement for the edtFTPj/PRO class ConnectFTPSITask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ConnectResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.net.ftp.ssl.SSLFTPClient;

/**
 * Opens an implicit FTPS connection: TLS from the start, no AUTH.
 */
public class ConnectFTPSITask extends ConnectFTPSETask {

    public ConnectFTPSITask(FTPTaskProcessor processor, ConnectResult result, AsyncCallback.Connect callback) {
        super(processor, result, callback);
    }

    @Override
    protected ProFTPClientInterface createClient(SecureConnectionContext context) throws Exception {
        SSLFTPClient client = (SSLFTPClient) super.createClient(context);
        client.setImplicitFTPS(true);
        return client;
    }
}
