package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.IOException;

/**
 * Delete remote file - in ftp this is achieved by using the 
 * DELE command
 * In fact calls the delete method in the client
 */
public class DeleteCommand extends ScriptCommandImpl
{
    public CommandResult execute(ScriptEngine engine,
                                 ProFTPClientInterface ftp,
                                 String command,
                                 String args) throws IOException, FTPException
    {
        ftp.delete(args);
        CommandResult retValue = new CommandResult(
             "Successfully deleted file '"+args+"'", 
             "Deleted "+args);
        retValue.setDeleteCount(1);
        return retValue;
    }
    
    public String helpMessage()
    {
        return "delete (del) - delete a remote file in the current remote " +
               "working directory.";
    }

}
