/* Replacement for part of edtFTPj/PRO, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

/**
 * Told every command sent on the control connection and every reply line read from it.
 */
public interface FTPMessageListener {

    /**
     * @param cmd the command as sent (passwords masked)
     */
    void logCommand(String cmd);

    /**
     * @param reply one reply line
     */
    void logReply(String reply);
}
