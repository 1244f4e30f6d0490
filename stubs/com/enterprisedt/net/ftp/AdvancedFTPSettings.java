/* Replacement for the edtFTPj/PRO class AdvancedFTPSettings, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

import com.enterprisedt.net.ftp.async.internal.SecureConnectionContext;

/**
 * Settings of a SecureFileTransferClient, kept in its connection context. Nothing in this repo sets any
 * of them through this class yet, so it only holds the context.
 */
public class AdvancedFTPSettings {

    protected SecureConnectionContext context;

    public AdvancedFTPSettings(SecureConnectionContext context) {
        this.context = context;
    }
}
