package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.IOException;

/**
 * ScriptCommand to set ASCII or binary file transfers
 */
public class TypeCommand extends ScriptCommandImpl 
{
	/**
	 * Constructor requiring a connection
	 */
	public TypeCommand() {
		setMustBeConnected(true);
	}
	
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
		String log;
		if ("BINARY".equals(args.toUpperCase())) {
			client.setType(FTPTransferType.BINARY);
			log = "Successfully set binary mode";
			CommandResult cmdres = new CommandResult(log, "Type set to binary");
			return cmdres;
		}
		else if ("ASCII".equals(args.toUpperCase())) {
			client.setType(FTPTransferType.ASCII);
			log = "Successfully set ASCII mode";
			CommandResult cmdres = new CommandResult(log, "Type set to ASCII");
			return cmdres;
		}
		
		log = args + ": unknown mode";		
		return new CommandResult(log, log);
	}

	/**
	 * Help text for this command
	 */
	public String helpMessage() {
		return("type - set file transfer type.");
	}
}
