/*
 * Changes the remote working directory by passing the argument unchanged to the client's chdir and
 * reporting the directory name on success.
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.IOException;

/**
 * Change current remote working directory - in ftp this is accomplished
 * using the CWD command 
 */
public class CdCommand extends ScriptCommandImpl
{
    public CommandResult execute(ScriptEngine engine,
                                 ProFTPClientInterface ftp,
                                 String command,
                                 String args) throws IOException, FTPException
    {
        ftp.chdir(args);
        // The result is built only once chdir returns; any IOException or FTPException it throws
        // propagates unhandled from here.
        return new CommandResult("Successfully changed directory to '"+args+"'", 
                                 "cd successful");
    }
    
    public String helpMessage()
    {
        return "cd - change the current remote working directory to the " +
               "supplied remotedir.";
    }

}
