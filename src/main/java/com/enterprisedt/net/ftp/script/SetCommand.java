package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.net.ftp.ssl.SSLFTPClient;
import com.enterprisedt.util.debug.Level;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Set command. Initialises the session. Also used to run OS command.
 * 
 */
public class SetCommand extends ScriptCommandImpl 
{
	static String maskedValue = "********";
	
	/**
	 * Default constructor
	 */
	public SetCommand() {
		setMustBeConnected(false);
	}
	
	/**
	 * Help text for this command
	 */
	public String helpMessage() {
		return("set - set the value of a variable. Sets" + 
				" various parameters used during the session, many of which are" +
				" optional. Syntax is set name=value." +
				" Note that 'set' can be omitted. "	+
				" User defined variables can be created this way. If an unknown variable" +
				" is set using the 'set' command, then a variable of that name and value is created." +
				" Use 'echo' to display the values of variables, and 'set' with no parameters" +
				" to show all the currently set variables");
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
		
		// display list of variables
		if (args == null || args.length() == 0) {
			String log = listVariables(engine);
			return new CommandResult(null, log);
		}
		
		// what is the command to the left of = or a space?
		int index = args.indexOf('=');
		if (index < 0) {
			index = args.indexOf(' ');
		}
		if (index < 0) {
			String log = "Invalid command - no value supplied";
			return new CommandResult(log, log);
		}
		String name = args.substring(0, index).trim();
		String value = args.substring(index + 1).trim();
			
		// special case of variable set by reading from process
		if (value.startsWith("`") && value.endsWith("`")) {
			return assignVariableFromOutput(engine, name, value.substring(1, value.length()-1));
		}
		
		// normalise the name
		name = name.toLowerCase();
		
		// protocol
		if (name.equals("prot") || name.equals("protocol")) {
			if (client != null && client.connected()) {
				String log = "Cannot change protocol while connected";
				return new CommandResult(true, log, log);
			}
								
			Protocol p = Protocol.FTP;
			value = value.toLowerCase();
			if (value.equals("ftp")) {
				p = Protocol.FTP;
			}
			else if (value.equals("sftp")) {
				p = Protocol.SFTP;
			}
			else if (value.equals("ftps") || value.equals("ftpse")) {
				p = Protocol.FTPS_EXPLICIT;
			}
			else if (value.equals("ftpsi")) {
				p = Protocol.FTPS_IMPLICIT;
			}
			else {
				String log = "Unknown protocol '" + value + "'";
				return new CommandResult(true, log, log);
			}
			// set the protocol
			engine.setProtocol(p);
			engine.setVariable("protocol", value);
			
			String log = "Set protocol = " + p.toString();
			return new CommandResult(log, log);
		}
		// crypto config flags
		else if (name.equals("configflags")) {
			engine.setConfigFlags(value);
			
			// store as variable
			engine.setVariable("configflags", value);
			
			String log = "Set configflags = " + value;
			return new CommandResult(log, log);
		}
		// record file
		else if (name.equals("recordfile")) {
			engine.setRecordFile(value);
			
			// store as variable
			engine.setVariable("recordfile", value);
			
			String log = "Set recordfile = " + value;
			return new CommandResult(log, log);
		}
		// we have an active/passive connect mode
		else if (name.equals("connectmode")) {
			FTPConnectMode mode = null;
			
			value = value.toLowerCase();
			if (value.equals("passive") || value.equals("pasv")) {
				mode = FTPConnectMode.PASV;			
			}
			else if (value.equals("active")) {
				mode = FTPConnectMode.ACTIVE;			
			}
			else {
				String log = "Unknown connect mode '" + value + "'";
				return new CommandResult(true, log, log);
			}
			engine.setConnectMode(mode);	
			
			// store as variable
			engine.setVariable("connectmode", value);
			
			String log = "Set connect mode = " + mode.toString();
			String terse = log;
			CommandResult clr = new CommandResult(log, terse);
			return clr;
		}
		// we have a crypto debug request
		else if (name.equals("tlsdebug")) {
			// store as variable
			engine.setVariable(name, value);
			System.getProperties().put("edtftp.log.puretls.level", value);
			
			String log = "Set cryptodebug on";		
			CommandResult clr = new CommandResult(null, log);
			return clr;
		}
		// we have a crypto debug request
		else if (name.equals("cryptodebug")) {
			value = value.toLowerCase();
			if (value.equals("true") || value.equals("on")) {
				System.getProperties().put("edtftp.log.cryptix.debug", value);
				System.getProperties().put("edtftp.log.cryptix.slowdebug", value);
				System.getProperties().put("edtftp.log.cryptix.trace", value);
				
				String log = "Set cryptodebug on";
				String terse = log;
				
				// store as variable
				engine.setVariable(name, value);

				// create CommandResult
				CommandResult clr = new CommandResult(log, terse);		
				return clr;
			}
			return new CommandResult();
		}
		// user name
		else if (name.equals("user") || name.equals("username")) {
			engine.setUser(value);
			
			// store as variable
			engine.setVariable(name, value);
			
			
			String log = "Set user = " + value;
			String terse = log;
			CommandResult clr = new CommandResult(log, terse);
			return clr;
		}
		// password
		else if (name.equals("password") || name.equals("pwd") || name.equals("pass")) {
			engine.setPassword(value);
			
			// mask password when storing
			engine.setVariable(name, maskedValue);
			
			String log = "Set password";				
			CommandResult clr = new CommandResult(log, log);		
			return clr;
		}
		// client certificate
		else if (name.equals("clientcert") || name.equals("clientcertificate")) {
			engine.setClientCertificate(value);
			
			// store as variable
			engine.setVariable(name, value);
			
			String log = "Set client certificate";
			CommandResult clr = new CommandResult(log, log);		
			return clr;
		}
		// client certificate passphrase
		else if (name.equals("certpassword") || name.equals("certpwd")) {
			engine.setClientPassphrase(value);
					
			// mask password when storing
			engine.setVariable(name, maskedValue);
			
			String log = "Set client certificate passphrase";
			CommandResult clr = new CommandResult(log, log);		
			return clr;
		}
		// server certificate
		else if (name.equals("servercert") || name.equals("servercertificate")) {
			engine.setServerCertificate(value);
			
			// store as variable
			engine.setVariable(name, value);
			
			String log = "Set server certificate";
			CommandResult clr = new CommandResult(log, log);		
			return clr;
		}
		// server certificate common name
		else if (name.equals("cn") || name.equals("commonname")) {
			engine.setCommonName(value);
			
			// store as variable
			engine.setVariable(name, value);
			
			String log = "Set server common name";
			CommandResult clr = new CommandResult(log, log);		
			return clr;
		}
		// server certificate common name checking flag
		else if (name.equals("ignorecn") || name.equals("ignorecommonname")) {
			value = value.toLowerCase();
			if (value.equals("true")) {
				engine.setIgnoreCommonName(true);
			}
			else if (value.equals("false")) {
				engine.setIgnoreCommonName(false);
			}
			else {
				String log = "Unknown flag for ignorecommonname '" + value + "' (expecting 'true' or 'false')";
				return new CommandResult(true, log, log);
			}
			// store as variable
			engine.setVariable(name, value);
			
			String log = "Set server common name";
			CommandResult clr = new CommandResult(log, log);		
			return clr;
		}	
		// known hosts file
		else if (name.equals("knownhosts")) {
			engine.setKnownHosts(value);
			
			// store as variable
			engine.setVariable(name, value);
			
			String log = "Set knownhosts";
			CommandResult clr = new CommandResult(log, log);		
			return clr;
		}
		// public key
		else if (name.equals("serverkey") || name.equals("serverpublickey")) {
			engine.setServerPublicKey(value);
			
			// store as variable
			engine.setVariable(name, value);
						
			String log = "Set server public key";
			CommandResult clr = new CommandResult(log, log);		
			return clr;
		}
		// max allowable ssl version
		else if (name.equals("maxssl") || name.equals("maxsslversion")) {
						
			engine.setMaxSSLVersion(
					SSLFTPClient.SSLVersion.getVersionFromString(value));
			
			// store as variable
			engine.setVariable(name, value);
						
			String log = "Set max SSL version to " + value;
			CommandResult clr = new CommandResult(log, log);		
			return clr;
		}
		// private key
		else if (name.equals("clientkey") || name.equals("clientprivatekey")) {
			engine.setClientPrivateKey(value);
			
			// store as variable
			engine.setVariable(name, value);
						
			String log = "Set client private key";
			CommandResult clr = new CommandResult(log, log);		
			return clr;
		}
		// passphrase for encrypted private key
		else if (name.equals("clientkeypass") || name.equals("clientprivatekeypass")) {
			engine.setClientPrivateKeyPass(value);
			
			// mask
			engine.setVariable(name, maskedValue);
						
			String log = "Set client private key passphrase";
			CommandResult clr = new CommandResult(log, log);		
			return clr;
		}
		// host
		else if (name.equals("host") || name.equals("remotehost")) {
			value = value.toLowerCase();
			engine.setRemoteHost(value);
			
			// store as variable
			engine.setVariable(name, value);
			
					
			String log = "Set host = " + value;
			CommandResult clr = new CommandResult(log, log);		
			return clr;
		}
		// port
		else if (name.equals("port")) {
			try {
				int port = Integer.parseInt(value);
				engine.setPort(port);
			}
			catch (NumberFormatException ex) {
				String log = "Failed to set port - value '" + value + "' not understood";
				return new CommandResult(true, log, log);
			}
			
			// store as variable
			engine.setVariable(name, value);
			
			String log = "Set port = " + value;
			CommandResult clr = new CommandResult(log, log);		
			return clr;
		}		
		// active mode data ports
		else if (name.equals("dataports")) {
			
			// parse the low and high values
			int index2 = value.indexOf('-');
			
			if (index2 > 0 && index2+1 < value.length()) {
				try {
					// read in low and high values
					int low = Integer.parseInt(value.substring(0, index2));
					int high = Integer.parseInt(value.substring(index2+1));
					if (high > low) {
						// set ports
						engine.setActivePortRange(low, high);
						
						// store as variable
						engine.setVariable(name, value);
						
						String log = "Set dataports = " + value;
						CommandResult clr = new CommandResult(log, log);		
						return clr;
					}
					else {
						String log = "Failed to set dataports - the high port (" + high 
								+ ") must be greater than the low port (" + low + ")";
						return new CommandResult(true, log, log);
					}
				}
				catch (NumberFormatException ex) {}
			}
			
			String log = "Failed to set dataports - value '" + value + "' not understood";
			return new CommandResult(true, log, log);
		}		
		// local directory for file transfers
		else if (name.equals("localdir")) {
			engine.setLocalDir(value);
			
			// store as variable
			engine.setVariable(name, value);
			
			String log = "Set local directory = " + value;
			CommandResult clr = new CommandResult(log, log);		
			return clr;
		}
		// account info
		else if (name.equals("acct")) {
			engine.setAccountInfo(value);
			
			// store as variable
			engine.setVariable(name, value);
			
			String log = "Set account info = " + value;
			CommandResult clr = new CommandResult(log, log);
			return clr;
		}
		// parser
		else if (name.equals("parser")) {
			engine.setParser(value);
			
			// store as variable
			engine.setVariable(name, value);
			
			String log = "Set parser = " + value;
			CommandResult clr = new CommandResult(log, log);
			return clr;
		}
		// enable debug
		else if (name.equals("debug")) {
			value = value.toLowerCase();
			if (value.equals("off") || value.equals("false")) {				
				engine.setDebug(false);				
			}
			else if (value.equals("on") || value.equals("true")) {
				engine.setDebug(true);				
			}			
			
			// store as variable
			engine.setVariable(name, value);
			
			String log = "Set debug " + (engine.isDebug() ? "on" : "off");
			CommandResult clr = new CommandResult(log, log);
			return clr;
		}
		// log file
		else if (name.equals("logfile")) {
			engine.setLogFile(value);
			
			// store as variable
			engine.setVariable(name, value);
			
			String log = "Set logfile = " + value;
			CommandResult clr = new CommandResult(log, log);
			return clr;
		}
		// log file level
		else if (name.equals("loglevel")) {
			int logLevel = 0;
			
			try {
				logLevel = Integer.parseInt(value);
			}
			catch (NumberFormatException ex) {
				engine.setLogLevel(Level.DEBUG);
				// store as variable
				engine.setVariable(name, Integer.toString(Level.DEBUG.getLevel()));
				
				String log = "Failed to read loglevel '" + value + " - set default log level = " + Level.DEBUG;
				CommandResult clr = new CommandResult(log, log);
				return clr;				
			}
			
			// map the numeric level onto a Level
			Level level = Level.DEBUG;
			switch (logLevel) {
				case 0: 
					level = Level.OFF; 
					break;
				case 1: 
					level = Level.FATAL; 
					break;
				case 2: 
					level = Level.ERROR; 
					break;
				case 3: 
					level = Level.INFO; 
					break;
				case 4: 
					level = Level.DEBUG; 
					break;
				case 5: 
					level = Level.ALL; 
					break;
				default:
					level = Level.DEBUG;
			}
			
			engine.setLogLevel(level);
			
			// store as variable
			engine.setVariable(name, value);
			
			String log = "Set log level = " + level.toString();
			CommandResult clr = new CommandResult(log, log);
			return clr;
		}
		// timeout
		else if (name.equals("timeout")) {
			try {
				int timeout = Integer.parseInt(value);				
				engine.setTimeout(timeout);
				
				// store as variable
				engine.setVariable(name, value);
				
				String log = "Set timeout = " + value;
				CommandResult clr = new CommandResult(log, log);
				return clr;
			}
			catch (NumberFormatException ex) {
				String log = "Could not set timeout - invalid value '" + value + "'";
				return new CommandResult(true, log, log);				
			}
		}
		
		// unknown variable name - change to a user variable assignment
		return assignVariable(engine, name, value);	
	}


	/**
	 * List the set variables and their values
	 * @param se   the current ScriptEngine
	 * @return one name=value pair per line
	 */
	private String listVariables(ScriptEngine se)
	{
		Map<String,ScriptVariable> map = se.getVariablesMap();
		Set set = map.keySet();
		Iterator i = set.iterator();
		StringBuffer buf = new StringBuffer();
		
		
		while (i.hasNext()) {
			String key = (String) i.next();
			ScriptVariable var = (ScriptVariable) map.get(key);
			buf.append(key + "=" + var.getValue());
			if (i.hasNext()) {
				buf.append("\n\r");
			}
		}
		
		return buf.toString();
		
	}
	
	
	/**
	 * Create a user variable, resolving a $-prefixed value to another variable's value
	 * @param engine   the current ScriptEngine
	 * @param name     name of the variable
	 * @param value    value, or $name of an existing variable
	 * @return the result of the assignment
	 */
	private CommandResult assignVariable(ScriptEngine engine, String name, String value)
	{
		// if value is a variable, replace it with its 
		// value, otherwise leaving as-is
		if (value.length() > 0 && value.charAt(0) == '$') {
			String varName = value.substring(1);
			ScriptVariable variable = engine.getVariable(varName);
			if (variable == null) {
				String msg = "Unknown variable '" + varName + "'";
				return new CommandResult(msg, msg);
			}
			else {
				value = variable.getValue();
			}
		}
		
		// assign variable to engine
		engine.setVariable(name, value);
		String msg = "Created variable '" + name + "'";
		return new CommandResult(msg, msg);
	}


	/**
	 * Create a variable from the shell output of a command
	 * @param engine   the current ScriptEngine
	 * @param name     name of the variable
	 * @param command  command whose output becomes the value
	 * @return the result of the assignment
	 */
	private CommandResult assignVariableFromOutput(ScriptEngine engine, 
			String name, String command)
	{
		// run command to get value
		CommandResult result = engine.runCommand(command);
		String value = result.getShellOutput();
		engine.setVariable(name, value);
		String msg = "Created variable '" + name + "' from output of '" + command + "' command";
		return new CommandResult(msg, msg);
	}
}
