package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.IOException;

/**
 * Record or stop recording commands.
 * 
 */
public class RecordCommand extends ScriptCommandImpl 
{
		
	static String recordKeyword = "record";
	static String stopKeyword = "stop";
		
	/**
	 * Default constructor
	 */
	public RecordCommand() {
		setMustBeConnected(false);
	}
	
	/**
	 * This command itself is never recorded
	 */
	@Override
	public boolean recordable() {
		return false;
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
	public CommandResult execute(ScriptEngine engine, 
			ProFTPClientInterface client, String cmd, String args) throws IOException, FTPException
	{
		String filename = null;
		if (args != null) {
			filename = args.trim();
		}
		String msg = null;		
		// start recording
		if (cmd.equalsIgnoreCase(recordKeyword)) {
			try {
				engine.startRecording(filename);			
				msg = "Started recording to " + filename;
			} catch (IOException ex) {
				msg = "Failed to start recording to " + filename + ": " + ex.getMessage();
			}
		}
		// stop recording
		else if (cmd.equalsIgnoreCase(stopKeyword)) {
			if (engine.isRecording()) {
				engine.stopRecording();				
				msg = "Stopped recording to " + engine.getRecordFile();
			}
			else {
				msg = "Recording was not active";
			}
		}
		return new CommandResult(null, msg);
	}

	/**
	 * Help text for this command
	 */
	public String helpMessage() {
		return("record/stop - start recording commands to a supplied file until stop is called.");
	}

}
