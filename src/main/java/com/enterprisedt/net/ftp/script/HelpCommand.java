/*
 * Produces help text without needing a connection. With no argument it lists every key in the
 * engine's command map. With an argument it looks that name up, lower-cased, and returns that
 * command's own helpMessage. An unknown name yields an error text followed by the full command
 * list.
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Display help message
 */
public class HelpCommand extends ScriptCommandImpl
{
    public HelpCommand()
    {
        setMustBeConnected(false);
    }
    
    public CommandResult execute(ScriptEngine engine,
                                 ProFTPClientInterface ftp,
                                 String command,
                                 String args) throws IOException, FTPException
    {
        Map commandMap = engine.getCommandMap();
        StringBuffer buffer = new StringBuffer();
        String error = null;
        if ((args == null) || (args.length() == 0))
        {
            buffer.append(listCommands(commandMap));
        }
        else
        {
            ScriptCommand scmd = 
                (ScriptCommand)commandMap.get(args.toLowerCase());
            if (scmd != null)
            {
                buffer.append(scmd.helpMessage());
            }
            else
            {
                error = "Unknown command '"+args+"'";
                buffer.append(error).append("\n\r")
                      .append(listCommands(commandMap));
            }
        }
        
        // error stays null unless the name was unknown, so only that case sets the first result
        // text.
        return new CommandResult(error, buffer.toString());
    }
    
    public String helpMessage()
    {
        return "help - print a general help message listing commands, or " +
               "a specific message if a command name is supplied, " +
               "e.g. help echo";
    }
    
    private String listCommands(Map commandMap)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Supported commands are ");
        // Keys are joined with commas in the map's own iteration order, with none after the last,
        // for example "Supported commands are cd,get." followed by the hint line.
        Iterator iter = commandMap.keySet().iterator();
        while (iter.hasNext())
        {
            buffer.append((String)iter.next());
            if (iter.hasNext()) 
            {
                buffer.append(",");
            }
        }
        buffer.append(".\n\r")
              .append("For detailed help on each command type 'help command'.");
        return buffer.toString();
    }
}
