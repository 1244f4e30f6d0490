/* Replacement for the edtFTPj/PRO class ConnectSFTPTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ConnectResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.net.ftp.ssh.SSHFTPClient;

/**
 * Opens an SFTP connection with password authentication, validating the host key against the
 * loaded known_hosts when server validation is on.
 */
public class ConnectSFTPTask extends ConnectTask {

    public ConnectSFTPTask(FTPTaskProcessor processor, ConnectResult result, AsyncCallback.Connect callback) {
        super(processor, result, callback);
    }

    @Override
    protected ProFTPClientInterface createClient(SecureConnectionContext context) throws Exception {
        SSHFTPClient client = new SSHFTPClient();
        client.setAuthentication(context.getUserName(), context.getPassword());
        client.getValidator().setHostValidationEnabled(context.isServerValidationEnabled());
        if (context.getSSHKnownHosts() != null) {
            client.getValidator().loadKnownHosts(context.getSSHKnownHosts());
        }
        return client;
    }

    @Override
    protected void login(ProFTPClientInterface client, SecureConnectionContext context) throws Exception {
        client.connect();
    }
}
