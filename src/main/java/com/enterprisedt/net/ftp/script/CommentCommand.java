/*
 * Writes a comment line, prefixed with "# ", straight into the engine's record file while
 * recording is active, and needs no open connection. When recording is off, or the write fails, it
 * returns an explanatory message instead. After a successful write both result texts stay null.
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.IOException;

/**
 * Command to add a comment line to the record file 
 */
public class CommentCommand extends ScriptCommandImpl
{
    public CommentCommand()
    {
        setMustBeConnected(false);
    }
    
    public boolean recordable()
    {
        // Reports this command as not recordable; its text reaches the record file only through
        // the direct write in execute.
        return false;
    }
    
    public CommandResult execute(ScriptEngine engine,
                                 ProFTPClientInterface ftp,
                                 String command,
                                 String args) throws IOException, FTPException
    {
        String message = null;
        if (engine.isRecording())
        {
            try {
                // write the comment directly to the engine's record file
                engine.writeToRecordFile("# "+args);
            } catch (IOException ex) {
                message = "Failed to write comment: "+ex.getMessage();
            }
        }
        else
        {
            message = "Commands are not being recorded - use 'record filename' "+
                      "to start";
        }
        
        return new CommandResult(message, message);
    }
    
    public String helpMessage()
    {
        return "comment - add a comment line to the commands being recorded " +
               "to file (if they are being recorded).";
    }

}
