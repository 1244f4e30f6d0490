/* Replacement for the edtFTPj/PRO class ConnectTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ConnectResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.util.proxy.ProxySettings;

/**
 * Opens one pooled connection: builds a client of the context's protocol, connects, logs in, sets
 * the content type and initial directory, and adds the client to the pool.
 */
public abstract class ConnectTask extends Task {

    private final ConnectResult result;

    private final AsyncCallback.Connect callback;

    protected ConnectTask(FTPTaskProcessor processor, ConnectResult result, AsyncCallback.Connect callback) {
        super(processor, TaskType.CONNECT, result);
        this.result = result;
        this.callback = callback;
    }

    /**
     * @return a new client with the protocol's settings from the context
     */
    protected abstract ProFTPClientInterface createClient(SecureConnectionContext context) throws Exception;

    /**
     * Connects the client and logs in.
     */
    protected abstract void login(ProFTPClientInterface client, SecureConnectionContext context) throws Exception;

    @Override
    protected boolean needsConnection() {
        return false;
    }

    @Override
    protected void execute(ProFTPClientInterface unused) throws Exception {
        SecureConnectionContext ctx = getContext();
        ProFTPClientInterface client = createClient(ctx);
        client.setRemoteHost(ctx.getRemoteHost());
        client.setRemotePort(ctx.getRemotePort() > 0 ? ctx.getRemotePort() : ctx.getProtocol().getDefaultPort());
        client.setTimeout(ctx.getTimeout());
        try {
            login(client, ctx);
            client.setType(ctx.getContentType());
            if (ctx.getInitialRemoteDirectory() != null) {
                client.chdir(ctx.getInitialRemoteDirectory());
            }
            String dir = client.pwd();
            synchronized (ctx) {
                if (ctx.getRemoteDirectory() == null) {
                    ctx.setRemoteDirectory(dir);
                }
            }
            processor.getPool().add(client, dir);
        } catch (Exception ex) {
            try {
                client.quitImmediately();
            } catch (Exception ignored) {
                // already failing
            }
            throw ex;
        }
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onConnect(result);
        }
    }

    /**
     * Copies the client's proxy settings from the context's.
     */
    static void copyProxySettings(ProxySettings from, ProxySettings to) {
        if (from != null) {
            to.setProxyAddress(from.getProxyAddress());
            to.setProxyPort(from.getProxyPort());
            to.setProxyUserName(from.getProxyUserName());
            to.setProxyPassword(from.getProxyPassword());
        }
    }
}
