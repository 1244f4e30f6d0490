package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.IOException;

/**
 * ScriptCommand class used to rename remote file
 *
 */
public class RenameCommand extends ScriptCommandImpl 
{
	/**
	 * Rename the remote file named by the first argument to the second
	 */
	public CommandResult execute(ScriptEngine engine, 
			ProFTPClientInterface client, String cmd, String args) throws IOException, FTPException
	{		
		String argv[] = filenameSplitter(args);	
		if (argv.length != 2) {
			String log = "Two filenames must be supplied";			
			return new CommandResult(true, log, log);
		}
		else {
			client.rename(argv[0], argv[1]);
			String log = "Successfully renamed " + argv[0] + " to " + argv[1];
			String terse = argv[0] + " renamed to " + argv[1];
			return new CommandResult(log, terse);
		}
	}

	/**
	 * Help text for this command
	 */
	public String helpMessage() {
		return("rename remotefile1 remotefile2 (ren) - Rename a remote file from remotefile1 to remotefile2.  " + 
        "Note that both parameters should be filenames, not full paths."		
		);
	}

}
