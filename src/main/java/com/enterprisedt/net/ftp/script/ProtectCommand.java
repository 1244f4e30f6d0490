/*
 * Sets the FTPS data-channel protection level. It accepts only the explicit or implicit FTPS
 * protocols and chooses 'P' or 'C' from either the command word itself or its argument. It then
 * sends that choice with the client's prot call.
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.net.ftp.ssl.SSLFTPClient;

import java.io.IOException;

/**
 * Command to prot FTPS (change to encrypted/unencrypted data channel) 
 */
public class ProtectCommand extends ScriptCommandImpl
{
    public CommandResult execute(ScriptEngine engine,
                                 ProFTPClientInterface ftp,
                                 String command,
                                 String args) throws IOException, FTPException
    {
        if (!engine.getProtocol().equals(Protocol.FTPS_EXPLICIT)
            && !engine.getProtocol().equals(Protocol.FTPS_IMPLICIT))
        {
            String message ="protect can only be called for the ftps protocol"; 
            return new CommandResult(true, message, message);
        }

        // Held as an int and narrowed back to char when passed to prot.
        int prot = 0;
        // The command word is compared exactly while the argument ignores case. So command
        // "private" selects 'P' whatever follows, and command "prot" with argument "C" selects
        // 'C'.
        if (command.equals("private") || args.equalsIgnoreCase("private") 
            || args.equalsIgnoreCase("p")) {
            prot = 'P';
        } else if (command.equals("clear") || args.equalsIgnoreCase("clear")
                   || args.equalsIgnoreCase("c")) {
            prot = 'C';
        } else {
            String message ="'"+args+"' is not 'private' or 'clear'"; 
            return new CommandResult(true, message, message);
        }

        ((SSLFTPClient)ftp).prot((char)prot);
        // The success text echoes the command word, for example "prot succeeded".
        return new CommandResult(command+" succeeded", command+" succeeded");
    }
    
    public String helpMessage()
    {
        return "protect (prot) - Change the protection level of the data channel. " +
               "Supported options are 'clear' (or 'c') to set data channels to " +
               "unencrypted and  'private' (or 'p') to set data channels to " +
               "encrypted. e.g. 'protect clear' or 'prot c'. Alternatively 'private' " +
               "has the same effect as 'protect private', and 'clear' has the " +
               "same effect as 'protect clear'. ";
    }

}
