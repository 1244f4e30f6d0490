/* Replacement for the edtFTPj/PRO class ConnectFTPSETask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ConnectResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.net.ftp.ssl.SSLFTPClient;

/**
 * Opens an explicit FTPS connection: AUTH TLS before logging in, then a protected data channel.
 */
public class ConnectFTPSETask extends ConnectTask {

    public ConnectFTPSETask(FTPTaskProcessor processor, ConnectResult result, AsyncCallback.Connect callback) {
        super(processor, result, callback);
    }

    @Override
    protected ProFTPClientInterface createClient(SecureConnectionContext context) throws Exception {
        SSLFTPClient client = new SSLFTPClient();
        copyProxySettings(context.getProxySettings(), client.getProxySettings());
        client.setValidateServer(context.isServerValidationEnabled());
        if (context.getSSLServerCertificates() != null) {
            client.getRootCertificateStore().addAll(context.getSSLServerCertificates());
        }
        return client;
    }

    @Override
    protected void login(ProFTPClientInterface client, SecureConnectionContext context) throws Exception {
        SSLFTPClient ftps = (SSLFTPClient) client;
        ftps.connect();
        if (!ftps.isImplicitFTPS()) {
            ftps.auth(SSLFTPClient.AUTH_TLS);
        }
        ftps.login(context.getUserName(), context.getPassword());
        ftps.pbsz(0);
        ftps.prot(SSLFTPClient.PROT_PRIVATE);
        ConnectFTPTask.enableCompression(ftps, context);
    }
}
