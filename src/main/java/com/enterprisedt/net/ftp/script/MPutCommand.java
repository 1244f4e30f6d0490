/*
 * Uploads every local file matching a wildcard from the engine's local working directory into the
 * current remote directory.
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.IOException;

/**
 * Upload multiple files to remote host that match wildcard - in ftp 
 * this is accomplished using the MPUT command
 */
public class MPutCommand extends ScriptCommandImpl
{
    public CommandResult execute(ScriptEngine engine,
                                 ProFTPClientInterface ftp,
                                 String command,
                                 String args) throws IOException, FTPException
    {
        // Resetting first makes getUploadCount count only the files sent by this mput; both the
        // message and the result's upload count use it.
        ftp.resetUploadCount();
        // The local directory comes from the engine, so an earlier lcd changes where the files are
        // read from.
        ftp.mput(engine.getLocalDir(), args);
        CommandResult retValue = new CommandResult(
           "Successfully uploaded "+ftp.getUploadCount()+
           "  file(s) into the current remote dir", 
           "Successfully uploaded files");
        retValue.setUploadCount(ftp.getUploadCount());
        return retValue;
    }
    
    public String helpMessage()
    {
        return "mput - Upload multiple local files that match the wildcard " +
               "in the current local working directory to the current remote " +
               "working directory. Wildcards supported are '?' for a single " +
               "matching character, and '*' for multiple matching characters." ;
    }

}
