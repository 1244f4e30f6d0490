/*
 * Downloads one remote file. The argument is split into a remote name and an optional local name,
 * and a relative local name is placed under the engine's local working directory. The client's get
 * then performs the transfer, and the result's download count is set to 1.
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.File;
import java.io.IOException;

/**
 * Download file from remote host - in ftp this is accomplished
 * using the RETR command
 */
public class GetCommand extends ScriptCommandImpl
{
    public CommandResult execute(ScriptEngine engine,
                                 ProFTPClientInterface ftp,
                                 String command,
                                 String args) throws IOException, FTPException
    {
        String[] filenames = filenameSplitter(args);
        
        // args may be one file, or a remote and local filename pair
        String remoteFile = filenames[0];
        // With a single name the local file takes the remote name, so "get a.txt" saves the file
        // as a.txt.
        String localFile  = filenames[0];
        if (filenames.length > 1) 
        {
            localFile = filenames[1];
        }
        // if localFile isn't absolute, prepend the local dir
        File f = new File(localFile);
        if (!f.isAbsolute()) {
            // For example, with local dir /tmp and '/' as separator, "get a.txt b.txt" writes
            // /tmp/b.txt; an absolute local path is used unchanged.
            localFile = engine.getLocalDir() + File.separator + localFile;
        }
        
        ftp.get(localFile, remoteFile);
        CommandResult retValue = new CommandResult(
              "Successfully downloaded "+remoteFile+" to "+localFile, 
              null);
        retValue.setDownloadCount(1);
        
        return retValue;
    }
    
    public String helpMessage()
    {
        return "get remotefile [localfile] - download a remotefile to the local host. " +
               "The localfile parameter can be a filename or the full path of a " +
               "local file. If it is a filename, the current local working " +
               "directory is prepended." +
               "Note that the localfile parameter is optional - if not supplied, " +
               "the downloaded file is saved in the current local working " +
               "directory with the name of remotefile." +
               "The remotefile parameter can be a filename or a path. Not all " +
               "servers support the use of a path - in this case navigate to " +
               "the correct remote directory using cd.";
    }

}
