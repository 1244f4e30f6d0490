/*
 * Downloads every remote file matching a wildcard into the engine's local working directory. When
 * the engine names a custom listing parser class and the protocol is not SFTP, that class is
 * instantiated by reflection and installed as the client's file factory before the transfer. The
 * client's download counter is reset first, so the reported count and the result's download count
 * cover only this call.
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFileFactory;
import com.enterprisedt.net.ftp.FTPFileParser;
import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.IOException;
import java.text.ParseException;

/**
 * Download multiple files from remote host that match wildcard - in ftp 
 * this is accomplished using the MGET command
 */
public class MGetCommand extends ScriptCommandImpl
{
    public CommandResult execute(ScriptEngine engine,
                                 ProFTPClientInterface ftp,
                                 String command,
                                 String args) throws IOException, FTPException
    {
        try {
            if (engine.getParser() != null
                && !engine.getProtocol().equals(Protocol.SFTP)) 
            {
                FTPFileParser parser = null;
                try {
                    // Any failure to load or instantiate the class, including a ClassCastException
                    // when it is not an FTPFileParser, is rethrown as an FTPException carrying
                    // only the original message.
                    parser = (FTPFileParser)Class.forName(engine.getParser()).newInstance();
                } catch (Throwable ex) {
                    throw new FTPException(ex.getMessage());
                }
                ((FTPClient)ftp).setFTPFileFactory(new FTPFileFactory(parser));
            }
            
            ftp.resetDownloadCount();
            ftp.mget(engine.getLocalDir(), args);
            CommandResult retValue = new CommandResult(
               "Successfully downloaded "+ftp.getDownloadCount()+
               " file(s) into "+engine.getLocalDir(), 
               "Successfully downloaded "+ftp.getDownloadCount()+" files");
            retValue.setDownloadCount(ftp.getDownloadCount());
            return retValue;
        } catch (ParseException ex) {
            // A ParseException from the block above is rethrown as an FTPException, so only the
            // declared exception types leave execute.
            throw new FTPException(ex.getMessage());
        }
        
    }
    
    public String helpMessage()
    {
        return "mget - Download multiple local files that match the wildcard "+ 
                "in the current remote working directory to the current "+ 
                "local working directory. Wildcards supported are '?' "+
                "for a single matching character, and '*' for multiple "+ 
                "matching characters." ;
    }

}
