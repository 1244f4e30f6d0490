/*
 * Opens a connection and stores the new client in the engine. Host and port come from the engine,
 * optionally overridden by a "host[:port]" argument. It builds an SSHFTPClient for SFTP or an
 * SSLFTPClient for every other protocol, configures it from engine settings, then connects and
 * logs in as the engine's protocol requires. Problems inside the connect sequence become flagged
 * error results, and the engine's client is replaced only after it succeeds. parseConfigFlags
 * turns the engine's '|'-separated flag names into the bit mask the SSL client takes, using the
 * table built by initConfigFlags.
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.net.ftp.ssh.SSHFTPClient;
import com.enterprisedt.net.ftp.ssl.SSLFTPClient;
import com.enterprisedt.net.ftp.ssl.SSLFTPStandardValidator;
import com.enterprisedt.util.StringUtils;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Open connection to remote host
 */
public class OpenCommand extends ScriptCommandImpl
{
    /** logger */
    private static Logger logger = Logger.getLogger("OpenCommand"); 
    
    /**
     * Supported config flags - must be kept in sync with <code>SSLFTPClient<code>
     */
    private Map configFlagMap;
    
    /**
     * No connection exists yet when open runs, so the command is allowed while disconnected; the
     * flag table is filled once per instance.
     */
    public OpenCommand()
    {
        setMustBeConnected(false);
        this.configFlagMap = new HashMap();
        initConfigFlags();
    }
    
    public String helpMessage()
    {
        return "open - Opens the connection to the remote server. " +
               "The user and password must already be set via the set command. " +
               "Can also use 'connect'. If the remote host is not already set, " +
               "it must be supplied here (and will override any previous " +
               "setting for this connection attempt). The port number can " +
               "also be optionally supplied (but the host must be provided). " +
               "e.g. open ftp.example:21";
    }

    public CommandResult execute(ScriptEngine engine,
                                 ProFTPClientInterface ftp,
                                 String command,
                                 String args) throws IOException, FTPException
    {
        // check we're not already connected
        if ((ftp != null) && ftp.connected())
        {
            // ftp may be null before the first open; a live connection must be closed first, so
            // this returns without touching the existing session.
            String message ="Connection open - close before calling open"; 
            return new CommandResult(true, message, message);
        }
        
        // determine host and port, which may have been supplied
        String host = engine.getRemoteHost();
        // The engine values are the defaults; a port that is not positive is later left unset, so
        // the client's own default applies.
        int port = engine.getPort();
        if (args != null && args.length() > 0)
        {
            // For example, "ftp.example:2121" gives host ftp.example and port 2121, while
            // "ftp.example" keeps the engine's port; a non-numeric port returns an error before
            // any client is created.
            String[] parts = StringUtils.split(args, ':');
            host = parts[0];
            if (parts.length > 1)
            {
                try {
                    port = Integer.parseInt(parts[1]);
                } catch (NumberFormatException ex) {
                    String message ="Could not determine port number: '"+
                                     args+"'"; 
                    return new CommandResult(true,message,message);
                }
            }
        }
        
        try {
            
            // create client based on protocol
            if (engine.getProtocol().equals(Protocol.SFTP)) 
            {
                SSHFTPClient sftp = new SSHFTPClient();
                ftp = sftp;
                if (engine.getServerPublicKey() != null)
                {
                    sftp.getValidator().addKnownHost(host, 
                                                     engine.getServerPublicKey());
                }
                if (engine.getKnownHosts() != null)
                {
                    sftp.getValidator().loadKnownHosts(engine.getKnownHosts());
                }
                // Host-key validation is switched off only when neither a single key nor a
                // known-hosts file was supplied; when both are given, both are loaded.
                if ((engine.getServerPublicKey() == null) 
                    && (engine.getKnownHosts() == null))
                {
                    sftp.getValidator().setHostValidationEnabled(false);
                }
                if (engine.getClientPrivateKey() != null)
                {
                    // Key authentication needs a passphrase; without one a flagged error is
                    // returned and no connection is attempted.
                    if (engine.getClientPrivateKeyPass() == null)
                    {
                        String message =
                            "Passphrase must be supplied for client private key";
                        return new CommandResult(true, message, message);
                    }
                    sftp.setAuthentication(engine.getClientPrivateKey(),
                                           engine.getUser(),
                                           engine.getClientPrivateKeyPass());
                }
                else
                {
                    // With no private key, the engine's user and password are used instead.
                    sftp.setAuthentication(engine.getUser(), engine.getPassword());
                }
            }
            else
            {
                // Plain FTP and both FTPS modes share this client type, which is why AuthCommand
                // and ProtectCommand cast the engine's client to SSLFTPClient. When no flags are
                // configured, 12 is used; this is the DISABLE_WAIT_ON_CLOSE entry in the table,
                // itself 4|8.
                ftp = new SSLFTPClient();
                
                // set config flags
                if (engine.getConfigFlags() != null)
                {
                    ((SSLFTPClient)ftp).setConfigFlags(
                        parseConfigFlags(engine.getConfigFlags()));
                }
                else
                {
                    // default flags: DISABLE_WAIT_ON_CLOSE
                    ((SSLFTPClient)ftp).setConfigFlags(12);
                }
                
                // set the connect mode and message collector
                ((FTPClient)ftp).setConnectMode(engine.getConnectMode());
                ((FTPClient)ftp).setMessageListener(engine.getMessageCollector());
                
                // only validate the server if a server certificate is supplied
                ((SSLFTPClient)ftp).setValidateServer(false);
                
                // set the max version of SSL, if supplied
                ((SSLFTPClient)ftp).setMaxSSLVersion(engine.getMaxSSLVersion());
                
                // set client certificate, if set
                if (engine.getClientCertificate() != null)
                {
                    // A client certificate is loaded only together with its passphrase; a missing
                    // passphrase or any load failure returns a flagged error before connecting.
                    if (engine.getClientPassphrase() == null)
                    {
                        String message = "Password must be supplied for "+
                                         "client certificate";
                        return new CommandResult(true, message, message);
                    }
                    try {
                        ((SSLFTPClient)ftp).loadClientCertificate(
                                engine.getClientCertificate(), 
                                engine.getClientPassphrase());
                    } catch (Exception ex) {
                        String message = "Failed to load client certificate: "+
                                ex.getMessage();
                        return new CommandResult(true, message,message);
                    }
                }
                
                // set root cert if present and then set custom validation
                if (engine.getServerCertificate() != null)
                {
                    ((SSLFTPClient)ftp).setValidateServer(true);
                    try {
                        
                        ((SSLFTPClient)ftp).getRootCertificateStore()
                                .importPEMFile(engine.getServerCertificate());
                    } catch (Exception ex) {
                        String message = "Failed to load server/root certificate: "+
                                ex.getMessage();
                        return new CommandResult(true, message,message);
                    }
                    // ignoreCommonName takes precedence over an explicit common name; with neither
                    // set, setCustomValidator is not called.
                    if (engine.getIgnoreCommonName())
                    {
                        ((SSLFTPClient)ftp).setCustomValidator(
                            new SSLFTPStandardValidator(false));
                    }
                    else if (engine.getCommonName() != null)
                    {
                        ((SSLFTPClient)ftp).setCustomValidator(
                            new SSLFTPStandardValidator(engine.getCommonName()));
                    }
                }
                
                // set the active port range
                if ((engine.getActiveLowPort() > 0)
                    && (engine.getActiveHighPort() > 0))
                {
                    ((FTPClient)ftp).setActivePortRange(engine.getActiveLowPort(),
                                                        engine.getActiveHighPort());
                }
            }
            // Reached by both client types only after every configuration step above has
            // succeeded; the active port range above was applied only when both bounds are
            // positive.
            ftp.setRemoteHost(host);
            if (port > 0)
            {
                ftp.setRemotePort(port);
            }
            // The engine value is multiplied by 1000, so 30 becomes 30000.
            ftp.setTimeout(engine.getTimeout()*1000);
            if (engine.getProtocol().equals(Protocol.FTP))
            {
                // Plain FTP connects, logs in, then sends account information only when the engine
                // has some.
                ftp.connect();
                ((FTPClient)ftp).login(engine.getUser(), engine.getPassword());
                if (engine.getAccountInfo() != null)
                {
                    ((FTPClient)ftp).account(engine.getAccountInfo());
                }
            }
            else if (engine.getProtocol().equals(Protocol.FTPS_EXPLICIT)) 
            {
                // Explicit FTPS negotiates TLS with auth before login, so the user and password
                // are sent over the secured control channel.
                ftp.connect();
                ((SSLFTPClient)ftp).auth("TLS");
                ((SSLFTPClient)ftp).login(engine.getUser(), engine.getPassword());
                if (engine.getAccountInfo() != null)
                {
                    ((SSLFTPClient)ftp).account(engine.getAccountInfo());
                }
            }
            else if (engine.getProtocol().equals(Protocol.FTPS_IMPLICIT)) 
            {
                ((SSLFTPClient)ftp).setImplicitFTPS(true);
                // Implicit mode is enabled before connect because the secure handshake starts with
                // the connection itself.
                ftp.connect();
                ((SSLFTPClient)ftp).login(engine.getUser(), engine.getPassword());
                if (engine.getAccountInfo() != null)
                {
                    ((SSLFTPClient)ftp).account(engine.getAccountInfo());
                }
                // PBSZ 0 followed by PROT P asks for encrypted data channels; a refusal raised as
                // FTPException is ignored and the open still succeeds.
                try {
                    ((SSLFTPClient)ftp).pbsz(0);
                    ((SSLFTPClient)ftp).prot('P');
                } catch (FTPException ex) {
                    // ignore
                }
            }
            else if (engine.getProtocol().equals(Protocol.SFTP)) 
            {
                ((SSHFTPClient)ftp).connect();
            }
            
        } catch (Throwable ex) {
            // Any Throwable from the sequence, Errors included, becomes a flagged result naming
            // the host and, when positive, the port. An example is "Failed to open connection to
            // ftp.example:21" followed by the exception message. The engine keeps its previous
            // client.
            String message = 
                "Failed to open connection to "+host+
                  (port > 0 ? ":"+Integer.toString(port) : "")+"\n\r"+ex.getMessage();
            return new CommandResult(true,message,message);
        }
        
        // if we get here, all is good
        ftp.setType(FTPTransferType.BINARY);
        // Only a connected client, already switched to binary transfer type, is stored in the
        // engine for later commands.
        engine.setFtp(ftp);
        String msg = 
            "Opened connection to "+host+
              (port > 0 ? ":"+Integer.toString(port) : "");
        return new CommandResult(msg,msg);
    }
    
    /**
     * Each name maps to a value that SSLFTPClient.setConfigFlags takes. Single flags are distinct
     * powers of two, while DISABLE_SSL_CLOSURE (3) is 1|2 and DISABLE_WAIT_ON_CLOSE (12) is 4|8.
     */
    private void initConfigFlags()
    {
        this.configFlagMap.put("DISABLE_CONTROL_SSL_CLOSURE", 
                               new Integer(1));
        this.configFlagMap.put("DISABLE_DATA_SSL_CLOSURE",
                               new Integer(2));
        this.configFlagMap.put("DISABLE_SSL_CLOSURE",
                               new Integer(3));
        this.configFlagMap.put("DISABLE_CONTROL_WAIT_ON_CLOSE",
                               new Integer(4));
        this.configFlagMap.put("DISABLE_DATA_WAIT_ON_CLOSE",
                               new Integer(8));
        this.configFlagMap.put("DISABLE_WAIT_ON_CLOSE",
                               new Integer(12));
        this.configFlagMap.put("START_WITH_CLEAR_DATA_CHANNELS",
                               new Integer(16));
        this.configFlagMap.put("IMPLICIT_FTPS",
                               new Integer(32));
        this.configFlagMap.put("ALLOW_BASIC_CONSTRAINTS_IN_NON_CA",
                               new Integer(64));
        this.configFlagMap.put("DISABLE_SESSION_RESUMPTION",
                               new Integer(128));
    }
    
    /**
     * Convert config flags to integer representation as supported by
     * <code>SSLFTPClient.setConfigFlags</code>
     * 
     * @param configFlagStr '|'-separated flags
     * @return integer representation
     */
    private int parseConfigFlags(String configFlagStr)
    {
        // For example, "disable_ssl_closure | IMPLICIT_FTPS" splits into two names that upper-case
        // and trim to table keys, giving 3|32 = 35.
        String[] flags = StringUtils.split(configFlagStr, '|');
        int retValue = 0;
        for (int i = 0; i < flags.length; i++)
        {
            String flagStr = flags[i].toUpperCase().trim();
            Integer flag = (Integer)this.configFlagMap.get(flagStr);
            // Unknown names are logged and skipped rather than failing the open, and repeated
            // names OR to the same bits, so duplicates do not change the result.
            if (flag != null)
            {
                retValue |= flag.intValue();
                logger.debug("Setting config flag = "+flagStr);
            }
            else
            {
                logger.warn("Failed to recognize config flag = "+flagStr);
            }
        }
        return retValue;
    }
    
}
