/* Replacement for the edtFTPj/PRO class ScriptEngine, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPMessageListener;
import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.net.ftp.ssl.SSLFTPClient;
import com.enterprisedt.util.debug.Level;
import com.enterprisedt.util.debug.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * Runs FTP, FTPS and SFTP scripts. Each line is a command and its arguments,
 * e.g. "cd incoming" or "mget *.csv"; "name=value" is short for
 * "set name=value"; empty lines and lines starting with '#' are skipped.
 * The engine keeps the session settings and variables the commands set and
 * read, holds the client 'open' creates, and runs each command on it.
 * "close" (also "quit" or "bye") closes the connection.
 * <p>
 * A script stops at the first command whose result is an error (unknown
 * command, not connected, a failed transfer ...).
 */
public class ScriptEngine
{
    /** logger */
    private static Logger logger = Logger.getLogger("ScriptEngine");

    /** the parent of all edtFTPj/PRO loggers, where a log file is attached */
    private static final String LOG_ROOT = "com.enterprisedt";

    /** commands by lower-case name, sorted for 'help' */
    private final Map<String, ScriptCommand> commandMap =
        new TreeMap<String, ScriptCommand>();

    /** variables by name, case ignored */
    private final Map<String, ScriptVariable> variables =
        new TreeMap<String, ScriptVariable>(String.CASE_INSENSITIVE_ORDER);

    /** buffers the control-channel dialogue of the FTP/FTPS clients, logged with errors */
    private final MessageCollector messageCollector = new MessageCollector();

    /** the open client, or null */
    private ProFTPClientInterface ftp;

    /** where results are printed, or null */
    private PrintWriter output;

    // session settings, read by the commands

    private Protocol protocol = Protocol.FTP;

    private String remoteHost;

    private int port;

    private String user;

    private String password;

    private String accountInfo;

    /** in seconds */
    private int timeout = 60;

    private FTPConnectMode connectMode = FTPConnectMode.PASV;

    private int maxSSLVersion = SSLFTPClient.SSLVersion.TLS_V1_2;

    private String configFlags;

    private String clientCertificate;

    private String clientPassphrase;

    private String serverCertificate;

    private String commonName;

    private boolean ignoreCommonName;

    private String serverPublicKey;

    private String knownHosts;

    private String clientPrivateKey;

    private String clientPrivateKeyPass;

    private int activeLowPort;

    private int activeHighPort;

    private String localDir = System.getProperty("user.dir");

    private String parser;

    // recording and logging

    private String recordFile;

    private Writer recordWriter;

    private boolean debug;

    private Level logLevel = Level.INFO;

    private Handler logHandler;

    /**
     * Creates an engine with all commands registered
     */
    public ScriptEngine()
    {
        addCommand(new OpenCommand(), "open", "connect");
        addCommand(new AuthCommand(), "auth");
        addCommand(new ProtectCommand(), "protect", "prot", "private", "clear");
        addCommand(new CdCommand(), "cd");
        addCommand(new LocalCdCommand(), "lcd");
        addCommand(new GetCommand(), "get");
        addCommand(new PutCommand(), "put", "append");
        addCommand(new MGetCommand(), "mget");
        addCommand(new MPutCommand(), "mput");
        addCommand(new DeleteCommand(), "delete", "del");
        addCommand(new MkDirCommand(), "mkdir");
        addCommand(new RmDirCommand(), "rmdir");
        addCommand(new RenameCommand(), "rename", "ren");
        addCommand(new SiteCommand(), "site");
        addCommand(new TypeCommand(), "type");
        addCommand(new SetCommand(), "set");
        addCommand(new EchoCommand(), "echo");
        addCommand(new HelpCommand(), "help");
        addCommand(new RecordCommand(), "record", "stop");
        addCommand(new CommentCommand(), "comment");
    }

    private void addCommand(ScriptCommand command, String... names)
    {
        for (String name : names)
        {
            commandMap.put(name, command);
        }
    }

    /**
     * Run a script, line by line, stopping at the first error
     *
     * @param script  the script
     * @return all the lines' messages (one a line) and counts; an error if
     *         the script stopped
     */
    public CommandResult executeScript(Reader script) throws IOException
    {
        BufferedReader in = new BufferedReader(script);
        StringBuilder log = new StringBuilder();
        StringBuilder terse = new StringBuilder();
        int downloads = 0, uploads = 0, deletes = 0;
        boolean error = false;
        int lineNo = 0;
        String line;
        while ((line = in.readLine()) != null)
        {
            lineNo++;
            CommandResult result = executeLine(line);
            appendLine(log, result.getLogMessage());
            appendLine(terse, result.getTerseMessage());
            downloads += result.getDownloadCount();
            uploads += result.getUploadCount();
            deletes += result.getDeleteCount();
            if (result.isError())
            {
                error = true;
                String message = "Script stopped at line " + lineNo + ": " + line.trim();
                appendLine(log, message);
                appendLine(terse, message);
                break;
            }
        }
        CommandResult total = new CommandResult(error, log.toString(), terse.toString());
        total.setDownloadCount(downloads);
        total.setUploadCount(uploads);
        total.setDeleteCount(deletes);
        return total;
    }

    /**
     * Run a script held in a string
     *
     * @see #executeScript(Reader)
     */
    public CommandResult executeScript(String script)
    {
        try {
            return executeScript(new StringReader(script));
        } catch (IOException ex) {
            // a StringReader does not fail
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Run one line of a script
     *
     * @param line  a command and its arguments
     * @return the command's result, which is printed if an output is set
     */
    public CommandResult executeLine(String line)
    {
        line = line.trim();
        if (line.length() == 0 || line.startsWith("#"))
        {
            return new CommandResult();
        }
        int end = 0;
        while (end < line.length() && !Character.isWhitespace(line.charAt(end)))
        {
            end++;
        }
        String cmd = line.substring(0, end).toLowerCase();
        String args = line.substring(end).trim();
        if (cmd.indexOf('=') >= 0 || args.startsWith("="))
        {
            // name=value is short for set name=value
            args = line;
            cmd = "set";
        }

        CommandResult result;
        ScriptCommand command = commandMap.get(cmd);
        boolean close = cmd.equals("close") || cmd.equals("quit") || cmd.equals("bye");
        if (command == null && !close)
        {
            result = error("Unknown command '" + cmd + "' - type 'help' for a list of commands");
        }
        else if ((close || command.isMustBeConnected()) && (ftp == null || !ftp.connected()))
        {
            result = error(cmd + ": not connected - use 'open' first");
        }
        else
        {
            try {
                result = close ? close() : command.execute(this, ftp, cmd, args);
            } catch (IOException | FTPException | RuntimeException ex) {
                result = error(cmd + " failed: " + message(ex));
            }
            if (recordWriter != null && (close || command.recordable())
                && !result.isError())
            {
                try {
                    writeToRecordFile(line);
                } catch (IOException ex) {
                    result = error("Failed to record '" + line + "': " + message(ex));
                }
            }
        }
        report(result);
        return result;
    }

    /**
     * Close the open connection
     */
    private CommandResult close() throws IOException, FTPException
    {
        try {
            ftp.quit();
        } finally {
            ftp = null;
        }
        return new CommandResult("Closed connection", "Connection closed");
    }

    private static String message(Exception ex)
    {
        return ex.getMessage() != null ? ex.getMessage() : ex.toString();
    }

    private static CommandResult error(String message)
    {
        return new CommandResult(true, message, message);
    }

    private static void appendLine(StringBuilder buffer, String message)
    {
        if (message != null)
        {
            if (buffer.length() > 0)
            {
                buffer.append('\n');
            }
            buffer.append(message);
        }
    }

    /**
     * Log a result (an error with the FTP dialogue of its command) and
     * print its terse message (or else its log message)
     */
    private void report(CommandResult result)
    {
        String dialogue = messageCollector.drain();
        if (result.getLogMessage() != null)
        {
            if (result.isError())
            {
                logger.warn(result.getLogMessage()
                    + (dialogue.length() > 0 ? "\nFTP dialogue:\n" + dialogue : ""));
            }
            else
            {
                logger.info(result.getLogMessage());
            }
        }
        String shown = result.getTerseMessage() != null
            ? result.getTerseMessage() : result.getLogMessage();
        if (output != null && shown != null)
        {
            output.println(shown);
            output.flush();
        }
    }

    /**
     * Run an operating system command through the shell (sh, or cmd on
     * Windows) in the local directory
     *
     * @param command  the command line
     * @return its standard output, without trailing line breaks, as
     *         the shell output ("" if it could not run)
     */
    public CommandResult runCommand(String command)
    {
        ProcessBuilder builder = (File.separatorChar == '\\')
            ? new ProcessBuilder("cmd", "/c", command)
            : new ProcessBuilder("sh", "-c", command);
        builder.directory(new File(localDir));
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        String out = "";
        CommandResult result;
        try {
            Process process = builder.start();
            process.getOutputStream().close();
            out = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
            out = out.replaceAll("[\r\n]+$", "");
            int exit = process.waitFor();
            String message = "'" + command + "' exited with " + exit;
            result = new CommandResult(exit != 0, message, message);
        } catch (IOException ex) {
            result = error("Failed to run '" + command + "': " + ex.getMessage());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            result = error("Interrupted while running '" + command + "'");
        }
        result.setShellOutput(out);
        return result;
    }

    /**
     * @param name  a file name; if relative, taken from the local directory
     */
    private File localFile(String name)
    {
        File file = new File(name);
        return file.isAbsolute() ? file : new File(localDir, name);
    }

    // recording

    public boolean isRecording()
    {
        return recordWriter != null;
    }

    /**
     * Start appending the commands that succeed to a file
     *
     * @param fileName  the file; if empty, the 'recordfile' setting
     * @throws IOException  if there is no file name or the file can't be opened
     */
    public void startRecording(String fileName) throws IOException
    {
        String name = (fileName != null && fileName.length() > 0) ? fileName : recordFile;
        if (name == null || name.length() == 0)
        {
            throw new IOException("No record file - use 'record filename' or set recordfile");
        }
        Writer writer = new BufferedWriter(new OutputStreamWriter(
            new FileOutputStream(localFile(name), true), StandardCharsets.UTF_8));
        stopRecording();
        recordWriter = writer;
        recordFile = name;
    }

    public void writeToRecordFile(String line) throws IOException
    {
        if (recordWriter == null)
        {
            throw new IOException("Commands are not being recorded");
        }
        recordWriter.write(line);
        recordWriter.write(System.lineSeparator());
        recordWriter.flush();
    }

    public void stopRecording()
    {
        if (recordWriter != null)
        {
            Writer writer = recordWriter;
            recordWriter = null;
            try {
                writer.close();
            } catch (IOException ex) {
                throw new UncheckedIOException("Failed to close " + recordFile, ex);
            }
        }
    }

    public String getRecordFile()
    {
        return recordFile;
    }

    public void setRecordFile(String recordFile)
    {
        this.recordFile = recordFile;
    }

    // logging

    public boolean isDebug()
    {
        return debug;
    }

    /**
     * Debug on logs edtFTPj/PRO at DEBUG level, including the FTP dialogue;
     * off goes back to the log level
     */
    public void setDebug(boolean debug)
    {
        this.debug = debug;
        Logger.setLevel(debug ? Level.DEBUG : logLevel);
    }

    public void setLogLevel(Level logLevel)
    {
        this.logLevel = logLevel;
        if (!debug)
        {
            Logger.setLevel(logLevel);
        }
    }

    /**
     * Append edtFTPj/PRO logging (the script's messages included) to a file
     *
     * @param logFile  the file, relative to the local directory; empty for none
     */
    public void setLogFile(String logFile)
    {
        java.util.logging.Logger root = java.util.logging.Logger.getLogger(LOG_ROOT);
        if (logHandler != null)
        {
            root.removeHandler(logHandler);
            logHandler.close();
            logHandler = null;
        }
        if (logFile == null || logFile.length() == 0)
        {
            return;
        }
        FileOutputStream out;
        try {
            out = new FileOutputStream(localFile(logFile), true);
        } catch (IOException ex) {
            throw new UncheckedIOException("Failed to open log file " + logFile, ex);
        }
        logHandler = new StreamHandler(out, new SimpleFormatter())
        {
            public synchronized void publish(LogRecord record)
            {
                super.publish(record);
                flush();
            }
        };
        // the loggers' levels decide what is written
        logHandler.setLevel(java.util.logging.Level.ALL);
        root.addHandler(logHandler);
    }

    /**
     * Print each command's result (its terse message) here
     *
     * @param output  where to print, null for nowhere
     */
    public void setOutput(PrintWriter output)
    {
        this.output = output;
    }

    // variables, commands and client

    public ScriptVariable getVariable(String name)
    {
        return variables.get(name);
    }

    public void setVariable(String name, String value)
    {
        variables.put(name, new ScriptVariable(name, value));
    }

    public Map<String, ScriptVariable> getVariablesMap()
    {
        return Collections.unmodifiableMap(variables);
    }

    public Map<String, ScriptCommand> getCommandMap()
    {
        return Collections.unmodifiableMap(commandMap);
    }

    public void setFtp(ProFTPClientInterface ftp)
    {
        this.ftp = ftp;
    }

    public FTPMessageListener getMessageCollector()
    {
        return messageCollector;
    }

    // session settings

    public Protocol getProtocol()
    {
        return protocol;
    }

    public void setProtocol(Protocol protocol)
    {
        this.protocol = protocol;
    }

    public String getRemoteHost()
    {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost)
    {
        this.remoteHost = remoteHost;
    }

    /**
     * @return the port, 0 for the protocol's default
     */
    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getAccountInfo()
    {
        return accountInfo;
    }

    public void setAccountInfo(String accountInfo)
    {
        this.accountInfo = accountInfo;
    }

    /**
     * @return the timeout in seconds
     */
    public int getTimeout()
    {
        return timeout;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public FTPConnectMode getConnectMode()
    {
        return connectMode;
    }

    public void setConnectMode(FTPConnectMode connectMode)
    {
        this.connectMode = connectMode;
    }

    public int getMaxSSLVersion()
    {
        return maxSSLVersion;
    }

    public void setMaxSSLVersion(int maxSSLVersion)
    {
        this.maxSSLVersion = maxSSLVersion;
    }

    /**
     * @return '|'-separated SSLFTPClient config flag names, or null
     */
    public String getConfigFlags()
    {
        return configFlags;
    }

    public void setConfigFlags(String configFlags)
    {
        this.configFlags = configFlags;
    }

    public String getClientCertificate()
    {
        return clientCertificate;
    }

    public void setClientCertificate(String clientCertificate)
    {
        this.clientCertificate = clientCertificate;
    }

    public String getClientPassphrase()
    {
        return clientPassphrase;
    }

    public void setClientPassphrase(String clientPassphrase)
    {
        this.clientPassphrase = clientPassphrase;
    }

    public String getServerCertificate()
    {
        return serverCertificate;
    }

    public void setServerCertificate(String serverCertificate)
    {
        this.serverCertificate = serverCertificate;
    }

    public String getCommonName()
    {
        return commonName;
    }

    public void setCommonName(String commonName)
    {
        this.commonName = commonName;
    }

    public boolean getIgnoreCommonName()
    {
        return ignoreCommonName;
    }

    public void setIgnoreCommonName(boolean ignoreCommonName)
    {
        this.ignoreCommonName = ignoreCommonName;
    }

    public String getServerPublicKey()
    {
        return serverPublicKey;
    }

    public void setServerPublicKey(String serverPublicKey)
    {
        this.serverPublicKey = serverPublicKey;
    }

    public String getKnownHosts()
    {
        return knownHosts;
    }

    public void setKnownHosts(String knownHosts)
    {
        this.knownHosts = knownHosts;
    }

    public String getClientPrivateKey()
    {
        return clientPrivateKey;
    }

    public void setClientPrivateKey(String clientPrivateKey)
    {
        this.clientPrivateKey = clientPrivateKey;
    }

    public String getClientPrivateKeyPass()
    {
        return clientPrivateKeyPass;
    }

    public void setClientPrivateKeyPass(String clientPrivateKeyPass)
    {
        this.clientPrivateKeyPass = clientPrivateKeyPass;
    }

    public int getActiveLowPort()
    {
        return activeLowPort;
    }

    public int getActiveHighPort()
    {
        return activeHighPort;
    }

    public void setActivePortRange(int low, int high)
    {
        this.activeLowPort = low;
        this.activeHighPort = high;
    }

    public String getLocalDir()
    {
        return localDir;
    }

    public void setLocalDir(String localDir)
    {
        this.localDir = localDir;
    }

    /**
     * @return class name of the FTPFileParser mget uses, or null
     */
    public String getParser()
    {
        return parser;
    }

    public void setParser(String parser)
    {
        this.parser = parser;
    }

    /**
     * Buffers the commands and replies of the FTP/FTPS control channel
     * during a script command; the engine logs them if the command fails
     */
    private static class MessageCollector implements FTPMessageListener
    {
        private final StringBuilder messages = new StringBuilder();

        public synchronized void logCommand(String cmd)
        {
            messages.append(cmd).append('\n');
        }

        public synchronized void logReply(String reply)
        {
            messages.append(reply).append('\n');
        }

        /**
         * @return the messages since the last call, without the final line break
         */
        synchronized String drain()
        {
            String text = messages.toString().trim();
            messages.setLength(0);
            return text;
        }
    }
}
