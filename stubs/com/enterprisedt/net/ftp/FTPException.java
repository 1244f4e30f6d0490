/* Replacement for the edtFTPj/PRO class FTPException, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

/**
 * An error reported by an FTP server, or by the client while talking to it.
 * FTP errors carry the server's reply code, SFTP errors the status code;
 * -1 means "no code".
 */
public class FTPException extends Exception {

    private static final long serialVersionUID = 1L;

    /** reply or status code, -1 if none */
    private final int replyCode;

    public FTPException(String msg) {
        this(msg, -1);
    }

    public FTPException(String msg, int replyCode) {
        super(msg);
        this.replyCode = replyCode;
    }

    /**
     * Builds the exception from a server reply, keeping its numeric code.
     */
    public FTPException(FTPReply reply) {
        this(reply.getReplyText(), parseCode(reply.getReplyCode()));
    }

    private static int parseCode(String code) {
        try {
            return Integer.parseInt(code.trim());
        } catch (RuntimeException ex) {
            return -1;
        }
    }

    /**
     * @return the reply code, or -1 if there is none
     */
    public int getReplyCode() {
        return replyCode;
    }
}
