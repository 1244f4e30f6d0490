package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.File;
import java.io.IOException;

/**
 * Upload file to server
 * 
 */
public class PutCommand extends ScriptCommandImpl 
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
		String argv[] = filenameSplitter(args);	
		File lf = new File(argv[0]);
		String remoteName = lf.getName();
		
		String localDir = engine.getLocalDir();
		String sep = File.separator;
		
		// local file name
		String localFile = "";
		if (lf.isAbsolute()) {
			localFile = argv[0];
		}
		else {				
			localFile = localDir + sep + argv[0];
		}
		
		// remote file name, if supplied
		if (argv.length > 1) {
			remoteName = argv[1];
		}
		boolean resumeSupport = false;
		if (cmd.equals("append")) {
			resumeSupport = true;
		}
		client.put(localFile, remoteName, resumeSupport);		
		String log = "Successfully uploaded " + localFile + " to " + remoteName;		
		String terse = "Successfully uploaded file";
		CommandResult result = new CommandResult(log, terse);
		result.setUploadCount(1);
		
		return result;
	}

	/**
	 * Help text for this command
	 */
	public String helpMessage() {
		return("put localfile [remotefile] - Upload a local file to the remote host. " +
				"The localfile parameter can be a filename or the full path of a local file. If it is a filename, " +
				"the current local working directory is prepended." +
				"The remotefile parameter should be a filename or a path. Not all servers support the use of a path - in this case" +
				" navigate to the correct remote directory using cd. If the remotefile parameter is not supplied, the local file name will be used. "		
		);
	}

}
