/*
 * Prints a script variable's value without needing a connection. The argument is trimmed, must
 * start with '$', and the rest is looked up by name in the engine, so " $user " looks up "user".
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.IOException;

/**
 * Print the value of a script variable
 */
public class EchoCommand extends ScriptCommandImpl
{
    public EchoCommand()
    {
        setMustBeConnected(false);
    }
    
    public CommandResult execute(ScriptEngine engine,
                                 ProFTPClientInterface ftp,
                                 String command,
                                 String args) throws IOException, FTPException
    {
        args = args.trim();
        if (args.charAt(0) != '$')
        {
            String message = "Variable names must be preceded by '$'"; 
            // A missing '$' yields the two-string result, while an unknown name below uses the
            // form that also passes true.
            return new CommandResult(message,message);
        }
        String varName = args.substring(1);
        ScriptVariable var = engine.getVariable(varName);
        if (var == null)
        {
            String message = "Unknown variable '"+varName+"'"; 
            return new CommandResult(true, message,message);
        }
        // The variable's value fills both result texts.
        return new CommandResult(var.getValue(), var.getValue());
    }
    
    public String helpMessage()
    {
        return "echo - print the value of the supplied variable name, which must"+
               " be preceded by $, e.g. echo $user";
    }

}
