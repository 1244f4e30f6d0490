package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.IOException;

/**
 * ScriptCommand to remove remote directory
 * 
 */
public class RmDirCommand extends ScriptCommandImpl 
{
	/**
	 * Execute a specific command
	 *
	 * @param engine      the current ScriptEngine
	 * @param client      the current FTPClient
	 * @param cmd         the command to execute
	 * @param args        arguments to the command, if any
	 * @return the CommandResult returned by the command
	 * @throws IOException
	 * @throws FTPException
	 */
	public CommandResult execute(ScriptEngine engine, 
			ProFTPClientInterface client, String cmd, String args) throws IOException, FTPException
	{
		client.rmdir(args);
		String log = "Successfully removed directory " + args;
		String terse = args + " removed";
		return new CommandResult(log, terse);		
	}

	/**
	 * Help text for this command
	 */
	public String helpMessage() {
		return("rmdir remotedir - delete the remotedir directory. It must be empty.");
	}
}
