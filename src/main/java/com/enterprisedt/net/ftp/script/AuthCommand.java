/*
 * Upgrades a plain FTP session to FTPS on request. It accepts the command only while the engine's
 * protocol is plain FTP, turns the argument into the mechanism name TLS, TLS-C or SSL, and sends
 * it through the client's auth call. The client is cast to SSLFTPClient, which is the type
 * OpenCommand creates for every non-SFTP protocol. On success it switches the engine to explicit
 * FTPS, one of the two protocols ProtectCommand accepts.
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.net.ftp.ssl.SSLFTPClient;

import java.io.IOException;

/**
 * Command to enable SSL (so changing from plain FTP to FTPS) 
 */
public class AuthCommand extends ScriptCommandImpl
{
    public CommandResult execute(ScriptEngine engine,
                                 ProFTPClientInterface ftp,
                                 String command,
                                 String args) throws IOException, FTPException
    {
        // Checked first so that a session already on FTPS or SFTP is rejected before the argument
        // is examined.
        if (!engine.getProtocol().equals(Protocol.FTP))
        {
            String message ="auth can only be called for the ftp protocol"; 
            return new CommandResult(true, message, message);
        }

        String auth = null;
        // Matching ignores case, so "Tls" sends "TLS"; any other value returns a flagged error
        // before the client is used.
        if (args.equalsIgnoreCase("tls")) {
            auth = "TLS";
        } else if (args.equalsIgnoreCase("tls-c")) {
            auth = "TLS-C";
        } else if (args.equalsIgnoreCase("ssl")) {
            auth = "SSL";
        } else {
            String message ="'"+args+"' is not one of tls,tls-c or ssl"; 
            return new CommandResult(true, message, message);
        }

        ((SSLFTPClient)ftp).auth(auth);

        // we are now secured
        engine.setProtocol(Protocol.FTPS_EXPLICIT);
        return new CommandResult("auth successful", "Connection now secure");
    }
    
    public String helpMessage()
    {
        return "auth - Change from unencrypted 'plain' FTP into secure FTP. " +
               "Supported options are ssl, tls, or tls-c. " +
               "e.g. auth tls";
    }

}
