/* Replacement for the edtFTPj/PRO class SshClient, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.j2ssh.authentication.KBIPrompt;
import com.enterprisedt.net.j2ssh.authentication.KBIRequestHandler;
import com.enterprisedt.net.j2ssh.connection.ChannelEventListener;
import com.enterprisedt.net.j2ssh.sftp.SftpSubsystemClient;
import com.enterprisedt.net.j2ssh.transport.AbstractKnownHostsKeyVerification;
import com.enterprisedt.net.j2ssh.transport.HostKeyVerification;
import com.enterprisedt.net.j2ssh.transport.TransportProtocolException;
import com.enterprisedt.net.j2ssh.transport.kex.DhGroup14Sha1;
import com.enterprisedt.net.j2ssh.transport.kex.DhGroup1Sha1;
import com.enterprisedt.net.j2ssh.transport.kex.DhGroupExchangeSha1;
import com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKey;
import com.enterprisedt.util.debug.Logger;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An SSH connection, handed on to a jsch Session: the server's host key goes to
 * a HostKeyVerification, keyboard-interactive prompts to a KBIRequestHandler.
 */
public class SshClient {

    private static Logger log = Logger.getLogger("SshClient");

    /** older algorithms the j2ssh stack offered, tried after jsch's own */
    private static final String LEGACY_KEX = DhGroup14Sha1.KEY_EXCHANGE_NAME + ","
        + DhGroupExchangeSha1.KEY_EXCHANGE_NAME + "," + DhGroup1Sha1.KEY_EXCHANGE_NAME;

    private static final String LEGACY_HOST_KEYS = "ssh-rsa,ssh-dss";

    private final JSch jsch = new JSch();

    private Session session;

    /** socket timeout in milliseconds, 0 for none */
    private int socketTimeout = 0;

    private int maxPacketSize = 32648;

    public void setSocketTimeout(int millis) {
        this.socketTimeout = millis;
    }

    /**
     * @param size maximum packet size handed to the SFTP client
     */
    public void setMaxPacketSize(int size) {
        this.maxPacketSize = size;
    }

    /**
     * Authenticates the next connection with a private key file instead of a password.
     *
     * @param keyFile    the private key file, or null to authenticate with a password
     * @param passphrase the key's passphrase, or null if it has none
     */
    public void setIdentity(String keyFile, String passphrase) throws SshException {
        try {
            jsch.removeAllIdentity();
            if (keyFile != null) {
                jsch.addIdentity(keyFile, passphrase);
            }
        } catch (JSchException ex) {
            throw new SshException("Failed to load private key file " + keyFile + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Connects and authenticates: with the identity if one is set, otherwise with
     * keyboard-interactive (through kbi) and then the password.
     *
     * @param verification decides on the server's host key
     * @throws TransportProtocolException if the host key is refused
     * @throws SshException if the connection or the authentication fails
     */
    public void connect(String host, int port, String user, String password, KBIRequestHandler kbi,
                        HostKeyVerification verification) throws IOException {
        KnownHostsBridge hosts = new KnownHostsBridge(verification);
        try {
            boolean publicKey = !jsch.getIdentityNames().isEmpty();
            session = jsch.getSession(user, host, port);
            session.setHostKeyRepository(hosts);
            session.setConfig("StrictHostKeyChecking", "yes");
            session.setConfig("kex", session.getConfig("kex") + "," + LEGACY_KEX);
            session.setConfig("server_host_key", session.getConfig("server_host_key") + "," + LEGACY_HOST_KEYS);
            session.setConfig("PreferredAuthentications", publicKey ? "publickey" : "keyboard-interactive,password");
            session.setUserInfo(new Prompter(publicKey ? null : password, kbi));
            session.setTimeout(socketTimeout);
            session.connect(socketTimeout);
            log.debug("Connected to " + session.getServerVersion());
        } catch (JSchException ex) {
            disconnect();
            if (hosts.refusal != null) {
                throw new TransportProtocolException(hosts.refusal);
            }
            if (ex.getMessage() != null && ex.getMessage().startsWith("Auth ")) {
                throw new SshException("Authentication failed for user '" + user + "' (" + ex.getMessage() + ")", ex);
            }
            throw new SshException("Failed to connect to " + host + ":" + port + ": " + ex.getMessage(), ex);
        }
    }

    public boolean isConnected() {
        return session != null && session.isConnected();
    }

    /**
     * @return the end of line of the server's system: CRLF if it names itself a Windows server, else LF
     */
    public String getRemoteEOLString() {
        String version = session != null ? session.getServerVersion() : null;
        return version != null && version.toLowerCase().contains("windows") ? "\r\n" : "\n";
    }

    public SftpClient openSftpClient(String sftpSubsystemPath, int configFlags) throws IOException, FTPException {
        return new SftpClient(this, sftpSubsystemPath, maxPacketSize, configFlags, null);
    }

    /**
     * Opens the "sftp" subsystem; jsch offers no other path, and chooses its packet size itself.
     */
    public SftpSubsystemClient openSftpChannel(String sftpSubsystemPath, int maxPacketSize, ChannelEventListener l)
        throws IOException {
        if (sftpSubsystemPath != null) {
            log.warn("SFTP subsystem path " + sftpSubsystemPath + " ignored: the sftp subsystem is used");
        }
        try {
            ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(socketTimeout);
            return new SftpSubsystemClient(channel);
        } catch (JSchException ex) {
            throw new SshException("Failed to open the SFTP channel: " + ex.getMessage(), ex);
        }
    }

    public void disconnect() {
        if (session != null) {
            session.disconnect();
        }
    }

    public void disconnectImmediately() {
        disconnect();
    }

    public void close() {
        disconnect();
        session = null;
    }

    /**
     * Hands jsch's host key checks to a HostKeyVerification, and offers it the
     * allowed keys so that jsch asks the server for a known key type first.
     */
    private static class KnownHostsBridge implements HostKeyRepository {

        private final HostKeyVerification verification;

        /** why the host key was refused, or null */
        private String refusal;

        KnownHostsBridge(HostKeyVerification verification) {
            this.verification = verification;
        }

        public int check(String host, byte[] key) {
            try {
                SshPublicKey pk = new SshPublicKey(key);
                if (verification.verifyHost(host, pk)) {
                    return OK;
                }
                refusal = "The host key of " + host + " was refused (" + pk + ")";
            } catch (IOException ex) {
                refusal = "The host key of " + host + " was refused: " + ex.getMessage();
            }
            return NOT_INCLUDED;
        }

        public HostKey[] getHostKey(String host, String type) {
            List<HostKey> keys = new ArrayList<HostKey>();
            if (verification instanceof AbstractKnownHostsKeyVerification) {
                try {
                    for (SshPublicKey pk : ((AbstractKnownHostsKeyVerification) verification).getAllowedKeys(host)) {
                        HostKey key = new HostKey(host, pk.getEncoded());
                        if (type == null || type.equals(key.getType())) {
                            keys.add(key);
                        }
                    }
                } catch (IOException | JSchException ex) {
                    log.debug("Cannot list the allowed keys of " + host + ": " + ex.getMessage());
                }
            }
            return keys.toArray(new HostKey[0]);
        }

        public HostKey[] getHostKey() {
            return new HostKey[0];
        }

        public void add(HostKey hostkey, UserInfo ui) {
        }

        public void remove(String host, String type) {
        }

        public void remove(String host, String type, byte[] key) {
        }

        public String getKnownHostsRepositoryID() {
            return "SSHFTPValidator";
        }
    }

    /**
     * Answers jsch's prompts: the password once, keyboard-interactive prompts through the handler.
     */
    private static class Prompter implements UserInfo, UIKeyboardInteractive {

        private String password;

        private final KBIRequestHandler kbi;

        Prompter(String password, KBIRequestHandler kbi) {
            this.password = password;
            this.kbi = kbi;
        }

        public boolean promptPassword(String message) {
            return password != null;
        }

        public String getPassword() {
            String answer = password;
            password = null;
            return answer;
        }

        public boolean promptPassphrase(String message) {
            return false;
        }

        public String getPassphrase() {
            return null;
        }

        public boolean promptYesNo(String message) {
            return false;
        }

        public void showMessage(String message) {
            log.debug(message);
        }

        public String[] promptKeyboardInteractive(String destination, String name, String instruction,
                                                  String[] prompt, boolean[] echo) {
            if (kbi == null) {
                return null;
            }
            KBIPrompt[] prompts = new KBIPrompt[prompt.length];
            for (int i = 0; i < prompt.length; i++) {
                prompts[i] = new KBIPrompt(prompt[i], echo[i]);
            }
            kbi.processPrompts(name, instruction, prompts);
            String[] responses = new String[prompt.length];
            for (int i = 0; i < prompt.length; i++) {
                responses[i] = prompts[i].getResponse();
                if (responses[i] == null) {
                    return null;
                }
            }
            return responses;
        }
    }
}
