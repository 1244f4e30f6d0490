/* Replacement for the edtFTPj/PRO class AdvancedSSHSettings, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

import com.enterprisedt.net.ftp.async.internal.SecureConnectionContext;

/**
 * Settings of a SecureFileTransferClient, kept in its connection context. Nothing in this repo sets any
 * of them through this class yet, so it only holds the context.
 */
public class AdvancedSSHSettings {

    protected SecureConnectionContext context;

    public AdvancedSSHSettings(SecureConnectionContext context) {
        this.context = context;
    }
}
