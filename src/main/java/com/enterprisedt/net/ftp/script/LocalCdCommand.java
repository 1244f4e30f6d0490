/*
 * Changes the engine's local working directory, which get, mget and mput then use as their local
 * base. An absolute argument is canonicalized directly; a relative one is first combined with the
 * current local directory.
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.util.PathUtils;

import java.io.File;
import java.io.IOException;

/**
 * Change local working directory
 */
public class LocalCdCommand extends ScriptCommandImpl
{
    public CommandResult execute(ScriptEngine engine,
                                 ProFTPClientInterface ftp,
                                 String command,
                                 String args) throws IOException, FTPException
    {
        File destination = new File(args);
        if (destination.isAbsolute())
        {
            engine.setLocalDir(destination.getCanonicalPath());
        }
        else
        {
            String newDir = PathUtils.combine(engine.getLocalDir(), 
                                              args, File.separator);
            destination = new File(newDir);
            // Canonicalizing resolves "." and ".." segments, so with local dir /home/u, "lcd .."
            // stores /home.
            engine.setLocalDir(destination.getCanonicalPath());
        }
        
        // The message reports the canonical path rather than the raw argument, so the user sees
        // the directory actually stored.
        return new CommandResult("Successfully changed directory to '"+
                                 destination.getCanonicalPath()+"'", 
                                 "lcd successful");
    }
    
    public String helpMessage()
    {
        return "lcd - change the local working directory to the supplied " +
               "directory.";
    }

}
