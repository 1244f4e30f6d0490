/* Replacement for the edtFTPj/PRO interface ScriptCommand, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.IOException;

/**
 * A command of the script language, run by the ScriptEngine
 */
public interface ScriptCommand
{
    /**
     * Execute the command
     *
     * @param engine      the current ScriptEngine
     * @param ftp         the current client, null if none is open
     * @param command     the command name as typed, in lower case
     * @param args        arguments to the command, "" if none
     * @return the result of the command
     */
    public CommandResult execute(ScriptEngine engine,
                                 ProFTPClientInterface ftp,
                                 String command,
                                 String args) throws IOException, FTPException;

    /**
     * @return help text for this command
     */
    public String helpMessage();

    /**
     * @return true if the command is written to the record file
     */
    public boolean recordable();

    /**
     * @return true if the command can only run on an open connection
     */
    public boolean isMustBeConnected();
}
