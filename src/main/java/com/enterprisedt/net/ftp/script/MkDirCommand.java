/*
 * Creates a remote directory through the client's mkdir, then builds a display path from the
 * current remote directory that pwd reports.
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.IOException;

/**
 * Create new directory in current remote dir
 */
public class MkDirCommand extends ScriptCommandImpl
{
    public CommandResult execute(ScriptEngine engine,
                                 ProFTPClientInterface ftp,
                                 String command,
                                 String args) throws IOException, FTPException
    {
        ftp.mkdir(args);
        
        // build string for display
        StringBuffer buff = new StringBuffer(ftp.pwd());
        // A slash is added only when pwd lacks a trailing one, so "/" with "docs" gives "/docs"
        // and "/home" gives "/home/docs".
        if (!buff.toString().endsWith("/"))
        {
            buff.append("/");
        }
        buff.append(args);
        return new CommandResult("Successfully created directory '"
                                  +buff.toString()+"'", 
                                 buff.toString()+" succesfully created");
    }
    
    public String helpMessage()
    {
        return "mkdir - create the remotedir directory.";
    }

}
