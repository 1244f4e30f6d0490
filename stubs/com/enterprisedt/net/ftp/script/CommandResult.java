/* Replacement for the edtFTPj/PRO class CommandResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.script;

/**
 * Result of a script command: an error flag, a full message for the log,
 * a terse message for display, the counts of files moved and, for a shell
 * command, its output. Either message may be null.
 */
public class CommandResult
{
    private boolean error;

    private String logMessage;

    private String terseMessage;

    private String shellOutput;

    private int downloadCount;

    private int uploadCount;

    private int deleteCount;

    public CommandResult()
    {
    }

    public CommandResult(String logMessage, String terseMessage)
    {
        this(false, logMessage, terseMessage);
    }

    public CommandResult(boolean error, String logMessage, String terseMessage)
    {
        this.error = error;
        this.logMessage = logMessage;
        this.terseMessage = terseMessage;
    }

    public boolean isError()
    {
        return error;
    }

    public String getLogMessage()
    {
        return logMessage;
    }

    public String getTerseMessage()
    {
        return terseMessage;
    }

    public String getShellOutput()
    {
        return shellOutput;
    }

    public void setShellOutput(String shellOutput)
    {
        this.shellOutput = shellOutput;
    }

    public int getDownloadCount()
    {
        return downloadCount;
    }

    public void setDownloadCount(int downloadCount)
    {
        this.downloadCount = downloadCount;
    }

    public int getUploadCount()
    {
        return uploadCount;
    }

    public void setUploadCount(int uploadCount)
    {
        this.uploadCount = uploadCount;
    }

    public int getDeleteCount()
    {
        return deleteCount;
    }

    public void setDeleteCount(int deleteCount)
    {
        this.deleteCount = deleteCount;
    }
}
