package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.IOException;

/**
 * ScriptCommand to execute a SITE command on the server
 */
public class SiteCommand extends ScriptCommandImpl 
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
	public CommandResult execute(ScriptEngine engine, ProFTPClientInterface client, String cmd, String args) 
	throws IOException, FTPException
	{
		if (engine.getProtocol().equals(Protocol.SFTP)) {
			String terse = "site not supported for SFTP";
			CommandResult results = new CommandResult(true, terse, terse);
			return results;
		}
		FTPClient ftp = (FTPClient) client;
		boolean succ = ftp.site(args);	
		String terse = cmd + (succ ? " succeeded" : " failed");
		CommandResult results = new CommandResult(terse, terse);
		return results;
	}

	/**
	 * Help text for this command
	 */
	public String helpMessage() {
		return("site - execute a SITE command on the server.");
	}
}
