/* Replacement for the edtFTPj/PRO class FTPControlSocket, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

import com.enterprisedt.util.debug.Logger;
import com.enterprisedt.util.proxy.StreamSocket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The FTP control connection: sends commands, reads (multi-line) replies, and opens
 * the data connections, passive (PASV) or active (PORT).
 */
public class FTPControlSocket {

    private static Logger log = Logger.getLogger("FTPControlSocket");

    /** standard FTP port */
    public static final int CONTROL_PORT = 21;

    /** encoding used when none is set */
    public static final String DEFAULT_ENCODING = "UTF-8";

    /** end of line on the control connection */
    static final String EOL = "\r\n";

    /** the six numbers of a PASV reply */
    private static final Pattern PASV_ADDRESS = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");

    protected StreamSocket controlSock;

    protected InetAddress remoteAddr;

    protected int timeout;

    protected String encoding;

    protected FTPMessageListener messageListener;

    protected BufferedReader reader;

    protected Writer writer;

    /** active mode port range; -1 for any free port */
    private int lowPort = -1;

    private int highPort = -1;

    private int nextPort = -1;

    /**
     * Wraps a connected socket. The server's greeting is left to be read by the client.
     *
     * @param remoteAddr server address
     * @param controlSock connected socket
     * @param timeout read timeout in ms
     * @param encoding encoding of commands and replies, null for UTF-8
     * @param messageListener told each command and reply, may be null
     */
    public FTPControlSocket(InetAddress remoteAddr, StreamSocket controlSock, int timeout, String encoding,
                            FTPMessageListener messageListener) throws IOException {
        this.remoteAddr = remoteAddr;
        this.controlSock = controlSock;
        this.encoding = encoding != null ? encoding : DEFAULT_ENCODING;
        this.messageListener = messageListener;
        setTimeout(timeout);
        initStreams(controlSock.getInputStream(), controlSock.getOutputStream());
    }

    /**
     * (Re)builds the reader and writer of the control connection over the given streams,
     * e.g. once a secure layer is in place.
     */
    protected void initStreams(InputStream in, OutputStream out) throws IOException {
        reader = new BufferedReader(new InputStreamReader(in, encoding));
        writer = new BufferedWriter(new OutputStreamWriter(out, encoding));
    }

    void setTimeout(int millis) throws IOException {
        this.timeout = millis;
        controlSock.setSoTimeout(millis);
    }

    void setActivePortRange(int lowest, int highest) {
        lowPort = lowest;
        highPort = highest;
        nextPort = lowest;
    }

    /**
     * @return true if the control connection is encrypted
     */
    public boolean isSecureMode() {
        return controlSock.isSecureMode();
    }

    /**
     * Closes the control connection (QUIT is the client's business).
     */
    public void logout() throws IOException, FTPException {
        controlSock.close();
    }

    /**
     * Sends a command and reads its reply.
     */
    public FTPReply sendCommand(String command) throws IOException {
        writeCommand(command);
        return readReply();
    }

    void writeCommand(String command) throws IOException {
        String shown = command.startsWith("PASS ") ? "PASS ********" : command;
        log.debug("---> " + shown);
        if (messageListener != null) {
            messageListener.logCommand(shown);
        }
        writer.write(command + EOL);
        writer.flush();
    }

    /**
     * Reads one reply; a multi-line reply ("123-...") runs to the line starting "123 ".
     */
    public FTPReply readReply() throws IOException {
        String line = readReplyLine();
        while (line.length() == 0) {
            line = readReplyLine();
        }
        if (line.length() < 3 || !Character.isDigit(line.charAt(0)) || !Character.isDigit(line.charAt(1))
            || !Character.isDigit(line.charAt(2))) {
            throw new IOException("Invalid reply from server: " + line);
        }
        String code = line.substring(0, 3);
        String text = line.length() > 4 ? line.substring(4) : "";
        List<String> data = null;
        if (line.length() > 3 && line.charAt(3) == '-') {
            data = new ArrayList<String>();
            do {
                line = readReplyLine();
                data.add(line);
            } while (!(line.startsWith(code) && (line.length() == 3 || line.charAt(3) == ' ')));
        }
        return new FTPReply(code, text, data == null ? null : data.toArray(new String[data.size()]));
    }

    private String readReplyLine() throws IOException {
        String line = reader.readLine();
        if (line == null) {
            throw new IOException("The server closed the control connection");
        }
        log.debug(line);
        if (messageListener != null) {
            messageListener.logReply(line);
        }
        return line;
    }

    /**
     * @param reply reply to check
     * @param expectedReplyCodes the codes that mean success
     * @return the reply, if its code is expected
     * @throws FTPException carrying the reply's code otherwise
     */
    public FTPReply validateReply(FTPReply reply, String[] expectedReplyCodes) throws FTPException {
        for (String code : expectedReplyCodes) {
            if (code.equals(reply.getReplyCode())) {
                return reply;
            }
        }
        throw new FTPException(reply);
    }

    FTPReply validateReply(FTPReply reply, String expectedReplyCode) throws FTPException {
        return validateReply(reply, new String[] { expectedReplyCode });
    }

    /**
     * Opens a data connection in the given mode: PASV connects now, ACTIVE listens and
     * sends PORT (the server connects when the transfer command comes).
     */
    FTPDataSocket createDataSocket(FTPConnectMode mode) throws IOException, FTPException {
        if (mode == FTPConnectMode.ACTIVE) {
            return createDataSocketActive();
        }
        FTPReply reply = validateReply(sendCommand("PASV"), "227");
        Matcher m = PASV_ADDRESS.matcher(reply.getReplyText());
        if (!m.find()) {
            throw new FTPException("Invalid PASV reply: " + reply.getReplyText());
        }
        String host = m.group(1) + "." + m.group(2) + "." + m.group(3) + "." + m.group(4);
        int port = Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6));
        log.debug("Connecting data socket to " + host + ":" + port);
        return new FTPDataSocket(this, connectDataSocket(host, port));
    }

    private FTPDataSocket createDataSocketActive() throws IOException, FTPException {
        InetAddress local = controlSock.getLocalAddress();
        if (!(local instanceof Inet4Address)) {
            throw new FTPException("Active mode needs an IPv4 control connection (local address " + local + ")");
        }
        ServerSocket server = bindActivePort(local);
        server.setSoTimeout(timeout);
        byte[] a = local.getAddress();
        int port = server.getLocalPort();
        String arg = (a[0] & 0xff) + "," + (a[1] & 0xff) + "," + (a[2] & 0xff) + "," + (a[3] & 0xff) + ","
            + (port >> 8) + "," + (port & 0xff);
        try {
            validateReply(sendCommand("PORT " + arg), "200");
        } catch (IOException | FTPException ex) {
            server.close();
            throw ex;
        }
        return new FTPDataSocket(this, server);
    }

    private ServerSocket bindActivePort(InetAddress local) throws IOException {
        if (lowPort < 0) {
            return new ServerSocket(0, 1, local);
        }
        int tries = highPort - lowPort + 1;
        IOException last = null;
        for (int i = 0; i < tries; i++) {
            int port = nextPort;
            nextPort = nextPort >= highPort ? lowPort : nextPort + 1;
            ServerSocket server = new ServerSocket();
            try {
                server.bind(new InetSocketAddress(local, port), 1);
                return server;
            } catch (IOException ex) {
                server.close();
                last = ex;
            }
        }
        throw new IOException("No free port in the active port range " + lowPort + "-" + highPort, last);
    }

    /**
     * Connects a passive data socket. Subclasses may route it, e.g. through a proxy.
     */
    protected Socket connectDataSocket(String host, int port) throws IOException, FTPException {
        Socket sock = new Socket();
        sock.connect(new InetSocketAddress(host, port), timeout);
        return sock;
    }

    /**
     * Called once on each data socket, once it is connected and the transfer command has
     * been answered. Subclasses may layer it, e.g. with TLS; this one returns it as it is.
     */
    protected Socket wrapDataSocket(Socket sock) throws IOException {
        return sock;
    }
}
