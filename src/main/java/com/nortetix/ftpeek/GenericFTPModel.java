/*
 * Puts one edtFTPj client behind FTPInterface: the setters configure the client or record settings
 * in fields, connect reads those fields and chooses its login sequence by the client's class, and
 * the other operations delegate to the client. Settings must be made before connect. Setters for
 * FTPS or SFTP cast the client, so they work only on that kind of client. Downloads and uploads
 * share transfer, which either runs the call directly or runs it on a worker thread under a modal
 * progress dialog owned by the frame from setFrame, then rethrows the worker's failure on the
 * calling thread.
 */
package com.nortetix.ftpeek;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.net.ftp.ssh.SSHFTPClient;
import com.enterprisedt.net.ftp.ssh.SSHFTPPublicKey;
import com.enterprisedt.net.ftp.ssl.SSLFTPClient;
import com.enterprisedt.net.ftp.ssl.SSLFTPStandardValidator;
import com.enterprisedt.util.debug.Level;
import com.nortetix.swing.FMProgressDialog;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.text.ParseException;
import java.util.Date;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * FTP, FTPS and SFTP through the edtFTPj/PRO clients. The protocol follows the client's class:
 * SSLFTPClient (FTPS) extends ProFTPClient (FTP), so it is tested first; SSHFTPClient is SFTP.
 * Settings are collected before connect.
 */
public class GenericFTPModel implements FTPInterface
{
    /**
     * Gets warnings for host keys that cannot be fetched and fine-level messages when quit fails.
     */
    private static final Logger log = Logger.getLogger(GenericFTPModel.class.getName());

    /**
     * Every operation delegates to this client, and the casts in the protocol-specific setters
     * assume its class.
     */
    private final ProFTPClientInterface client;
    /**
     * Holds the union of every flag added so far, because the whole set is passed to the client
     * each time; connect also checks it for START_WITH_CLEAR_DATA_CHANNELS.
     */
    private int configFlags;
    /**
     * Read only by the SFTP branch of connect; when it is null, password authentication is used.
     */
    private String privateKeyPath;
    /**
     * Sent as the key passphrase, or as an empty string when it is null.
     */
    private String challengePassword;
    /**
     * Owner of the progress dialog; it stays null if setFrame is never called.
     */
    private Frame frame;

    public GenericFTPModel(ProFTPClientInterface client, Level level)
    {
        this.client = client;
        // The level is set through a static call on the library's logger rather than on this
        // client; a null level turns that logging off.
        com.enterprisedt.util.debug.Logger.setLevel(level != null ? level : Level.OFF);
    }

    /** FTP and FTPS only */
    public void setConnectMode(boolean active)
        throws FTPException
    {
        // An SFTP client is not an FTPClient, so this does nothing for SFTP.
        if (client instanceof FTPClient)
        {
            ((FTPClient) client).setConnectMode(active ? FTPConnectMode.ACTIVE : FTPConnectMode.PASV);
        }
    }

    public void setEncoding(String encoding)
        throws FTPException
    {
        // Works for all three kinds of client, because the method is on the shared interface.
        client.setControlEncoding(encoding);
    }

    public void setTimeout(int millis)
        throws FTPException, IOException
    {
        // The value is in milliseconds and passed through unchanged.
        client.setTimeout(millis);
    }

    /**
     * SFTP: accept the host only with this key, given as one OpenSSH line as getHostKey returns it.
     */
    public void setKnownHost(String host, String publicKey)
        throws FTPException, IOException
    {
        ((SSHFTPClient) client).getValidator().addKnownHost(hostName(host), new ByteArrayInputStream(publicKey.getBytes(StandardCharsets.US_ASCII)));
    }

    /** SFTP: authenticate with this private key instead of the password */
    public void setPrivateKeyPath(String privateKeyPath)
    {
        // Only stored here; connect uses it, so it must be set before connect.
        this.privateKeyPath = privateKeyPath;
    }

    /** SFTP: the passphrase of the private key */
    public void setChallengePassword(String challengePassword)
    {
        // Only stored here, like the key path, and used by connect.
        this.challengePassword = challengePassword;
    }

    /** FTPS: adds one of SSLFTPClient.ConfigFlags to those set before */
    public void setConfigFlag(int flag)
        throws FTPException
    {
        // For example, with no flags set, adding START_WITH_CLEAR_DATA_CHANNELS leaves only that
        // bit, which the implicit-FTPS check in connect then sees.
        configFlags |= flag;
        ((SSLFTPClient) client).setConfigFlags(configFlags);
    }

    /**
     * connect reads this setting back to decide whether to import the JVM's root certificates
     * before connecting.
     */
    public void setValidateServerCert(boolean validate)
        throws FTPException
    {
        ((SSLFTPClient) client).setValidateServer(validate);
    }

    /** FTPS: accept a certificate whatever its name (with setValidateServerCert(false): any certificate) */
    public void setForceTrust(boolean forceTrust)
        throws FTPException
    {
        // Passing false leaves the current validator in place.
        if (forceTrust)
        {
            ((SSLFTPClient) client).setCustomValidator(new SSLFTPStandardValidator(false));
        }
    }

    /**
     * In implicit mode connect skips AUTH TLS and sends PBSZ and PROT after login instead.
     */
    public void setImplicitFTPS(boolean implicitFTPS)
    {
        ((SSLFTPClient) client).setImplicitFTPS(implicitFTPS);
    }

    public void setStartWithClearDataChannels(boolean clear)
        throws FTPException
    {
        // Passing false does not remove a flag that was set before, because flags are only ever
        // added.
        if (clear)
        {
            setConfigFlag(SSLFTPClient.ConfigFlags.START_WITH_CLEAR_DATA_CHANNELS);
        }
    }

    /**
     * @param host host[:port] of an SFTP server
     * @return its host key as one OpenSSH line, "algorithm base64", or "ERROR"
     */
    public String getHostKey(String host)
        throws FTPException
    {
        // Without ":port" the port is 22; for example "host:2222" asks host on port 2222.
        SSHFTPPublicKey key = SSHFTPClient.getHostPublicKey(hostName(host), port(host, 22));
        if (key == null)
        {
            log.warning("Could not get the host key of " + host);
            // Callers get this fixed string, not an exception, when no key comes back.
            return "ERROR";
        }
        return key.toOpenSSHString();
    }

    private static String hostName(String host)
    {
        int i = host.indexOf(':');
        // "example.org:21" gives "example.org"; a host without a colon is returned unchanged.
        return i == -1 ? host : host.substring(0, i);
    }

    private static int port(String host, int defaultPort)
    {
        int i = host.indexOf(':');
        // Parses everything after the first colon, so "h:2121" gives 2121.
        return i == -1 ? defaultPort : Integer.parseInt(host.substring(i + 1));
    }

    @Override
    public void connect(String host, String username, String password)
        throws FTPException, IOException
    {
        client.setRemoteHost(hostName(host));
        if (host.indexOf(':') != -1)
        {
            // A port is set only when one is given, so otherwise the client keeps its own port;
            // the -1 default is never returned here because a colon is present.
            client.setRemotePort(port(host, -1));
        }
        if (client instanceof SSLFTPClient)
        {
            SSLFTPClient ftps = (SSLFTPClient) client;
            // The roots must be imported before connect() so that the handshake can check the
            // server certificate against them.
            if (ftps.getValidateServer())
            {
                try
                {
                    ftps.getRootCertificateStore().importDefaultKeyStore(); // trust the roots the JVM trusts
                }
                catch (KeyStoreException e)
                {
                    // Wrapped so that the failure fits the IOException that connect declares.
                    throw new IOException(e.getMessage(), e);
                }
            }
            ftps.connect();
            // In explicit mode TLS is started before login, so the credentials travel over the
            // encrypted channel.
            if (!ftps.isImplicitFTPS())
            {
                ftps.auth(SSLFTPClient.AUTH_TLS); // sends PBSZ and PROT P unless START_WITH_CLEAR_DATA_CHANNELS
            }
            ftps.login(username, password);
            // Implicit mode has no AUTH step, so data-channel protection is requested here after
            // login unless clear data channels were asked for.
            if (ftps.isImplicitFTPS() && (configFlags & SSLFTPClient.ConfigFlags.START_WITH_CLEAR_DATA_CHANNELS) == 0)
            {
                ftps.pbsz(0);
                ftps.prot(SSLFTPClient.PROT_PRIVATE);
            }
        }
        else if (client instanceof FTPClient)
        {
            // Plain FTP connects and then logs in with the given credentials.
            client.connect();
            ((FTPClient) client).login(username, password);
        }
        else
        {
            SSHFTPClient sftp = (SSHFTPClient) client;
            // A key path takes precedence, and the password argument is then ignored.
            if (privateKeyPath != null)
            {
                sftp.setAuthentication(privateKeyPath, username, challengePassword != null ? challengePassword : "");
            }
            else
            {
                sftp.setAuthentication(username, password);
            }
            // Authentication is configured before connect(), which uses it.
            sftp.connect();
        }
    }

    @Override
    public String[] getFileList()
        throws FTPException, IOException
    {
        return client.dir();
    }

    @Override
    public String[] getFileList(String dirName)
        throws FTPException, IOException
    {
        return client.dir(dirName);
    }

    @Override
    public void downloadFile(OutputStream localFile, String remoteFilePath, FTPTransferType transferType, boolean showProgress)
        throws FTPException, IOException
    {
        // The type is set on the client before each transfer, so every call uses its own ASCII or
        // binary mode.
        client.setType(transferType);
        // Downloads pass size 0, so their progress bar is indeterminate.
        transfer("Downloading " + remoteFilePath, 0, showProgress, () -> client.get(localFile, remoteFilePath));
    }

    @Override
    public void uploadFile(String remoteFile, InputStream localFile, long fileSize, FTPTransferType transferType, boolean showProgress)
        throws FTPException, IOException
    {
        client.setType(transferType);
        // fileSize is used only to scale the progress bar.
        transfer("Uploading " + remoteFile, fileSize, showProgress, () -> client.put(localFile, remoteFile));
    }

    private interface Transfer
    {
        /**
         * Runnable cannot throw checked exceptions, so this interface lets the lambdas throw
         * FTPException and IOException.
         */
        void run() throws FTPException, IOException;
    }

    /**
     * With showProgress on the Swing thread (where FTPeek's transfer functions run with a display), the transfer runs
     * in a thread of its own while the modal progress dialog shows it; Cancel cancels the transfer.
     */
    private void transfer(String title, long size, boolean showProgress, Transfer transfer)
        throws FTPException, IOException
    {
        // Without a dialog the transfer runs on the caller's thread and its exceptions propagate
        // directly.
        if (!showProgress || !SwingUtilities.isEventDispatchThread())
        {
            transfer.run();
            return;
        }
        FMProgressDialog progress = new FMProgressDialog(frame, title)
        {
            @Override
            public void onCancel()
            {
                // Runs on the Swing thread while the worker thread is still inside get or put.
                client.cancelTransfer();
            }
        };
        // Keeps the bar's int range from overflowing: 5,368,709,120 bytes gives 5,368,709,120 /
        // 2,147,483,647 + 1 = 3, so max = 1,789,569,706; any size up to Integer.MAX_VALUE gives
        // scale 1.
        int scale = (int) (size / Integer.MAX_VALUE + 1);
        progress.setIndeterminate(size <= 0);
        progress.setMax((int) (size / scale));
        progress.setMessage(title);
        // The monitor reports a byte count, which is divided by the same scale as the maximum.
        client.setProgressMonitor(count -> progress.setValue((int) (count / scale)));
        // A one-element array, because a lambda can only capture effectively final locals; it
        // carries the worker's exception back to this thread.
        Exception[] failure = new Exception[1];
        Thread thread = new Thread(() -> {
            try
            {
                transfer.run();
            }
            catch (FTPException | IOException | RuntimeException e)
            {
                failure[0] = e;
            }
            finally
            {
                // Closing in finally ends the modal showDialog even when the transfer fails;
                // otherwise the calling thread would stay blocked.
                progress.close();
            }
        }, title);
        // Started before showDialog, because showDialog blocks until the dialog is closed.
        thread.start();
        progress.showDialog(); // returns when the transfer's close() has closed it
        try
        {
            // Waits for the worker to end, so the failure it recorded is visible here; on an
            // interrupt the flag is restored and the method goes on.
            thread.join();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        // Removed so that later transfers without a dialog do not update this closed one.
        client.setProgressMonitor(null);
        // Each failure is rethrown on the calling thread with its original type.
        if (failure[0] instanceof FTPException)
        {
            throw (FTPException) failure[0];
        }
        if (failure[0] instanceof IOException)
        {
            throw (IOException) failure[0];
        }
        if (failure[0] != null)
        {
            throw (RuntimeException) failure[0];
        }
    }

    @Override
    public void setFrame(Frame frame)
    {
        this.frame = frame;
    }

    @Override
    public void deleteLocalFile(String localFile)
        throws IOException
    {
        // Works on the local disk; a missing file is not an error.
        Files.deleteIfExists(Paths.get(localFile));
    }

    @Override
    public void disconnect()
        throws FTPException, IOException
    {
        try
        {
            // Tries an orderly quit first; if that fails, the connection is dropped with
            // quitImmediately, whose own failure still propagates.
            client.quit();
        }
        catch (IOException | FTPException e)
        {
            log.log(java.util.logging.Level.FINE, "quit failed, closing the connection", e);
            client.quitImmediately();
        }
    }

    @Override
    public void rename(String from, String to)
        throws FTPException, IOException
    {
        client.rename(from, to);
    }

    @Override
    public String getCurrentDir()
        throws FTPException, IOException
    {
        return client.pwd();
    }

    @Override
    public void changeDir(String remoteDir)
        throws FTPException, IOException
    {
        client.chdir(remoteDir);
    }

    @Override
    public void changeDirUp()
        throws FTPException, IOException
    {
        client.cdup();
    }

    @Override
    public void changeDirRoot()
        throws FTPException, IOException
    {
        // "/" is always absolute, so this works from any current directory.
        client.chdir("/");
    }

    /**
     * @param useWildcards the name part of remoteFile is a pattern with * and ?
     */
    @Override
    public void deleteFile(String remoteFile, boolean useWildcards)
        throws FTPException, IOException, ParseException
    {
        int i = remoteFile.lastIndexOf('/');
        if (!useWildcards)
        {
            client.delete(remoteFile);
        }
        else if (i == -1)
        {
            client.mdelete(remoteFile);
        }
        else
        {
            client.mdelete(i == 0 ? "/" : remoteFile.substring(0, i), remoteFile.substring(i + 1), false);
        }
    }

    @Override
    public void deleteDir(String remoteDir, boolean recursive)
        throws FTPException, IOException, ParseException
    {
        client.rmdir(remoteDir, recursive);
    }

    /**
     * Makes each directory of the path that does not exist yet.
     */
    @Override
    public void makeDir(String remoteDir)
        throws FTPException, IOException
    {
        // For example, "/a/b" splits into "", "a", "b": the empty name is skipped, then "/a" and
        // "/a/b" are checked and created if missing; a relative path builds from "".
        String path = remoteDir.startsWith("/") ? "/" : "";
        for (String name : remoteDir.split("/"))
        {
            // Empty names from leading or doubled slashes are skipped.
            if (name.length() > 0)
            {
                path += name;
                if (!client.exists(path))
                {
                    client.mkdir(path);
                }
                path += "/";
            }
        }
    }

    @Override
    public boolean isConnected()
    {
        return client.connected();
    }

    @Override
    public boolean exists(String path)
        throws FTPException, IOException
    {
        return client.exists(path);
    }

    @Override
    public long getSize(String path)
        throws FTPException, IOException
    {
        return client.size(path);
    }

    @Override
    public Date getModDate(String path)
        throws FTPException, IOException
    {
        return client.modtime(path);
    }

    /** FTP and FTPS only: SFTP has no literal commands */
    @Override
    public String executeCommand(String command)
        throws FTPException, IOException
    {
        if (!(client instanceof FTPClient))
        {
            throw new UnsupportedOperationException("Commands cannot be executed over SFTP");
        }
        // The server's reply to the literal command is returned unchanged.
        return ((FTPClient) client).quote(command);
    }
}
