/* Replacement for the edtFTPj/PRO class FTPReply, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

/**
 * A reply read from the control connection: the three-digit code, the text of the
 * first line, and the later lines of a multi-line reply.
 */
public class FTPReply {

    private final String replyCode;

    private final String replyText;

    /** the lines after the first one of a multi-line reply, the last one included */
    private final String[] replyData;

    public FTPReply(String replyCode, String replyText, String[] replyData) {
        this.replyCode = replyCode;
        this.replyText = replyText;
        this.replyData = replyData;
    }

    /**
     * @return the three-digit reply code
     */
    public String getReplyCode() {
        return replyCode;
    }

    /**
     * @return the text of the first line, after the code
     */
    public String getReplyText() {
        return replyText;
    }

    /**
     * @return the further lines of a multi-line reply, or null for a single line
     */
    public String[] getReplyData() {
        return replyData;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(replyCode).append(' ').append(replyText);
        if (replyData != null) {
            for (String line : replyData) {
                sb.append('\n').append(line);
            }
        }
        return sb.toString();
    }
}
