/* Replacement for the edtFTPj/PRO class FTPClient, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

import com.enterprisedt.util.debug.Logger;
import com.enterprisedt.util.proxy.StreamSocket;
import com.enterprisedt.util.proxy.StreamSocketFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An FTP client (RFC 959) over plain sockets: a control connection with multi-line
 * replies, passive (PASV) or active (PORT) data connections, ASCII and binary transfers.
 * Subclasses hook in through connect(), initialize(), the read hooks, the data stream
 * getters and postTransferChecks().
 */
public class FTPClient {

    private static Logger log = Logger.getLogger("FTPClient");

    /** source of client ids */
    private static final AtomicInteger ID_COUNTER = new AtomicInteger();

    /** ASCII data is read and written byte for byte, only the line endings change */
    private static final String ASCII_CHARSET = "ISO-8859-1";

    /** size of the transfer buffer */
    private static final int CHUNK_SIZE = 16384;

    /** MDTM and MFMT time stamps, in UTC */
    private static final String MDTM_FORMAT = "yyyyMMddHHmmss";

    private final String id = Integer.toString(ID_COUNTER.incrementAndGet());

    protected String remoteHost;

    protected int controlPort = FTPControlSocket.CONTROL_PORT;

    /** timeout of the control and data connections, in ms */
    protected int timeout = 60000;

    /** encoding of the control connection; null means UTF-8 */
    protected String controlEncoding;

    protected FTPMessageListener messageListener;

    protected FTPControlSocket control;

    protected FTPDataSocket data;

    protected FTPReply lastReply;

    protected FTPReply lastValidReply;

    /** limits the transfer rate when set */
    protected BandwidthThrottler throttler;

    protected String user;

    protected String password;

    protected FTPTransferType transferType = FTPTransferType.BINARY;

    private FTPConnectMode connectMode = FTPConnectMode.PASV;

    private int activeLowPort = -1;

    private int activeHighPort = -1;

    private FTPFileFactory fileFactory = new FTPFileFactory();

    private FTPProgressMonitor monitor;

    private FTPProgressMonitorEx monitorEx;

    /** bytes between progress reports */
    private long monitorInterval = 65535;

    private boolean detectTransferMode;

    private boolean resumePending;

    private long resumeOffset;

    private volatile boolean cancelled;

    private int downloadCount;

    private int uploadCount;

    private int deleteCount;

    // ---- settings

    public String getId() {
        return id;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) throws IOException, FTPException {
        checkConnection(false);
        this.remoteHost = remoteHost;
    }

    public void setRemoteAddr(InetAddress remoteAddr) throws FTPException {
        checkConnection(false);
        this.remoteHost = remoteAddr.getHostAddress();
    }

    public int getRemotePort() {
        return controlPort;
    }

    /**
     * @param remotePort the control port; -1 means the default (chosen at connect by subclasses)
     */
    public void setRemotePort(int remotePort) throws FTPException {
        checkConnection(false);
        this.controlPort = remotePort;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * @param millis timeout of the control and data connections
     */
    public void setTimeout(int millis) throws IOException {
        this.timeout = millis;
        if (control != null) {
            control.setTimeout(millis);
        }
    }

    public void setControlEncoding(String controlEncoding) throws FTPException {
        checkConnection(false);
        this.controlEncoding = controlEncoding;
    }

    public void setMessageListener(FTPMessageListener listener) {
        this.messageListener = listener;
    }

    public void setConnectMode(FTPConnectMode mode) {
        this.connectMode = mode;
    }

    /**
     * Limits the local ports used for active mode data connections.
     */
    public void setActivePortRange(int lowest, int highest) {
        activeLowPort = lowest;
        activeHighPort = highest;
        if (control != null) {
            control.setActivePortRange(lowest, highest);
        }
    }

    public void setFTPFileFactory(FTPFileFactory factory) {
        this.fileFactory = factory;
    }

    public void setProgressMonitor(FTPProgressMonitor monitor, long interval) {
        this.monitor = monitor;
        this.monitorInterval = interval;
    }

    public void setProgressMonitor(FTPProgressMonitor monitor) {
        this.monitor = monitor;
    }

    public FTPProgressMonitor getProgressMonitor() {
        return monitor;
    }

    public long getMonitorInterval() {
        return monitorInterval;
    }

    public void setMonitorInterval(long interval) {
        this.monitorInterval = interval;
    }

    public FTPProgressMonitorEx getProgressMonitorEx() {
        return monitorEx;
    }

    /**
     * Sets the extended monitor; it is also the progress monitor if none is set.
     */
    public void setProgressMonitorEx(FTPProgressMonitorEx monitor) {
        this.monitorEx = monitor;
        if (this.monitor == null) {
            this.monitor = monitor;
        }
    }

    public boolean getDetectTransferMode() {
        return detectTransferMode;
    }

    /**
     * @param detectTransferMode true to pick ASCII or BINARY from each file's extension
     */
    public void setDetectTransferMode(boolean detectTransferMode) {
        this.detectTransferMode = detectTransferMode;
    }

    public FTPTransferType getType() {
        return transferType;
    }

    /**
     * Sets the transfer type, telling the server at once when connected.
     */
    public void setType(FTPTransferType type) throws IOException, FTPException {
        if (control != null) {
            lastReply = control.sendCommand("TYPE " + type.getCode());
            lastValidReply = control.validateReply(lastReply, "200");
        }
        this.transferType = type;
    }

    // ---- connection

    /**
     * @param shouldBeConnected whether the client must be connected
     * @throws FTPException if it is not in that state
     */
    protected void checkConnection(boolean shouldBeConnected) throws FTPException {
        if (shouldBeConnected && control == null) {
            throw new FTPException("The FTP client is not connected to a server");
        }
        if (!shouldBeConnected && control != null) {
            throw new FTPException("The FTP client is already connected; this must be done before connecting");
        }
    }

    public boolean connected() {
        return control != null;
    }

    public void connect() throws IOException, FTPException {
        checkConnection(false);
        log.debug("Connecting to " + remoteHost + ":" + controlPort);
        StreamSocket sock = StreamSocketFactory.getConnectedSocket(remoteHost, controlPort, timeout, null);
        initialize(new FTPControlSocket(sock.getInetAddress(), sock, timeout, controlEncoding, messageListener));
    }

    /**
     * Takes over a new control connection and reads the server's greeting.
     */
    protected void initialize(FTPControlSocket control) throws IOException, FTPException {
        this.control = control;
        try {
            lastReply = control.readReply();
            if (lastReply.getReplyCode().equals("120")) {
                lastReply = control.readReply();
            }
            lastValidReply = control.validateReply(lastReply, "220");
            if (activeLowPort >= 0) {
                control.setActivePortRange(activeLowPort, activeHighPort);
            }
        } catch (IOException | FTPException ex) {
            this.control = null;
            try {
                control.logout();
            } catch (IOException | FTPException closeEx) {
                log.debug("Error closing control socket: " + closeEx.getMessage());
            }
            throw ex;
        }
    }

    public void login(String user, String password) throws IOException, FTPException {
        checkConnection(true);
        this.user = user;
        this.password = password;
        lastReply = control.sendCommand("USER " + user);
        lastValidReply = control.validateReply(lastReply, new String[] { "230", "331" });
        if (lastReply.getReplyCode().equals("331")) {
            lastReply = control.sendCommand("PASS " + password);
            lastValidReply = control.validateReply(lastReply, new String[] { "230", "202", "332" });
        }
        if (!lastReply.getReplyCode().equals("332")) {
            setType(transferType);
        }
    }

    public void account(String accountInfo) throws IOException, FTPException {
        checkConnection(true);
        lastReply = control.sendCommand("ACCT " + accountInfo);
        lastValidReply = control.validateReply(lastReply, new String[] { "230", "202" });
        setType(transferType);
    }

    public void keepAlive() throws IOException, FTPException {
        checkConnection(true);
        lastReply = control.sendCommand("NOOP");
        lastValidReply = control.validateReply(lastReply, new String[] { "200", "250" });
    }

    /**
     * Sends QUIT and closes the connection.
     */
    public void quit() throws IOException, FTPException {
        checkConnection(true);
        try {
            lastReply = control.sendCommand("QUIT");
            lastValidReply = control.validateReply(lastReply, new String[] { "221", "226" });
        } finally {
            FTPControlSocket c = control;
            control = null;
            c.logout();
        }
    }

    /**
     * Closes the connection without a word to the server.
     */
    public void quitImmediately() throws IOException, FTPException {
        cancelled = true;
        FTPControlSocket c = control;
        control = null;
        try {
            if (data != null) {
                data.close();
            }
        } finally {
            data = null;
            if (c != null) {
                c.logout();
            }
        }
    }

    /**
     * Connects again, logs in and returns to the given directory.
     */
    protected void reconnect(String cwd) throws IOException, FTPException {
        try {
            quitImmediately();
        } catch (Exception ex) {
            log.debug("Ignoring error while closing: " + ex.getMessage());
        }
        connect();
        login(user, password);
        setType(transferType);
        chdir(cwd);
    }

    // ---- raw commands

    /**
     * Sends a SITE command.
     *
     * @return true if the server did it, false if it replied 202 (not implemented)
     * @throws FTPException if the server refused it
     */
    public boolean site(String command) throws IOException, FTPException {
        checkConnection(true);
        lastReply = control.sendCommand("SITE " + command);
        if (!lastReply.getReplyCode().startsWith("2")) {
            throw new FTPException(lastReply);
        }
        lastValidReply = lastReply;
        return !lastReply.getReplyCode().equals("202");
    }

    /**
     * Sends a command as it is.
     *
     * @return the text of the reply; the lines of a multi-line reply are joined by "\n"
     * @throws FTPException carrying the reply code if the server replied 4xx or 5xx
     */
    public String quote(String command) throws IOException, FTPException {
        checkConnection(true);
        lastReply = control.sendCommand(command);
        char kind = lastReply.getReplyCode().charAt(0);
        if (kind == '4' || kind == '5') {
            throw new FTPException(lastReply);
        }
        lastValidReply = lastReply;
        StringBuilder text = new StringBuilder(lastReply.getReplyText());
        if (lastReply.getReplyData() != null) {
            for (String line : lastReply.getReplyData()) {
                text.append('\n').append(line);
            }
        }
        return text.toString();
    }

    /**
     * @return the server's reply to the last command sent, or null if none was sent
     */
    public FTPReply getLastReply() {
        return lastReply;
    }

    // ---- queries, resume and cancel

    public long size(String remoteFile) throws IOException, FTPException {
        checkConnection(true);
        lastReply = control.sendCommand("SIZE " + remoteFile);
        lastValidReply = control.validateReply(lastReply, "213");
        String text = lastValidReply.getReplyText().trim();
        int space = text.indexOf(' ');
        try {
            return Long.parseLong(space > 0 ? text.substring(0, space) : text);
        } catch (NumberFormatException ex) {
            throw new FTPException("Invalid SIZE reply: " + text);
        }
    }

    /**
     * @return true if the file or directory exists (SIZE, then CWD for directories)
     */
    public boolean exists(String remoteFile) throws IOException, FTPException {
        checkConnection(true);
        lastReply = control.sendCommand("SIZE " + remoteFile);
        if (lastReply.getReplyCode().equals("213")) {
            return true;
        }
        String cwd = pwd();
        lastReply = control.sendCommand("CWD " + remoteFile);
        if (!lastReply.getReplyCode().startsWith("2")) {
            return false;
        }
        chdir(cwd);
        return true;
    }

    /**
     * @return the modification time the server reports (MDTM, UTC)
     */
    public Date modtime(String remoteFile) throws IOException, FTPException {
        checkConnection(true);
        lastReply = control.sendCommand("MDTM " + remoteFile);
        lastValidReply = control.validateReply(lastReply, "213");
        String stamp = lastValidReply.getReplyText().trim();
        String millis = "000";
        int dot = stamp.indexOf('.');
        if (dot > 0) {
            millis = (stamp.substring(dot + 1) + "000").substring(0, 3);
            stamp = stamp.substring(0, dot);
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(MDTM_FORMAT + "SSS");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(stamp + millis);
        } catch (ParseException ex) {
            throw new FTPException("Invalid MDTM reply: " + lastValidReply.getReplyText());
        }
    }

    /**
     * Sets the modification time (MFMT).
     */
    public void setModTime(String remoteFile, Date modTime) throws IOException, FTPException {
        checkConnection(true);
        SimpleDateFormat format = new SimpleDateFormat(MDTM_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        lastReply = control.sendCommand("MFMT " + format.format(modTime) + " " + remoteFile);
        lastValidReply = control.validateReply(lastReply, "213");
    }

    /**
     * Resumes the next transfer where it stopped (binary only).
     */
    public void resume() throws FTPException {
        if (transferType.equals(FTPTransferType.ASCII)) {
            throw new FTPException("Resume only supported for BINARY transfers");
        }
        resumePending = true;
    }

    /**
     * Starts the next download at the given offset.
     */
    public void resumeNextDownload(long offset) throws FTPException {
        resume();
        if (offset < 0) {
            throw new FTPException("Offset must be >= 0");
        }
        resumeOffset = offset;
    }

    public void cancelResume() throws IOException, FTPException {
        resumePending = false;
        resumeOffset = 0;
    }

    /**
     * Stops the current transfer; it ends with FTPTransferCancelledException.
     */
    public void cancelTransfer() {
        log.debug("cancelTransfer() called");
        cancelled = true;
    }

    // ---- transfers

    public String put(String localPath, String remoteFile) throws IOException, FTPException {
        return put(localPath, remoteFile, false);
    }

    public String put(String localPath, String remoteFile, boolean append) throws IOException, FTPException {
        try (InputStream in = new FileInputStream(localPath)) {
            String name = upload(in, remoteFile, append, localPath);
            postTransferChecks(localPath, remoteFile, transferType, append);
            return name;
        }
    }

    public String put(InputStream srcStream, String remoteFile) throws IOException, FTPException {
        return put(srcStream, remoteFile, false);
    }

    public String put(InputStream srcStream, String remoteFile, boolean append) throws IOException, FTPException {
        return upload(srcStream, remoteFile, append, remoteFile);
    }

    public String put(byte[] bytes, String remoteFile) throws IOException, FTPException {
        return put(bytes, remoteFile, false);
    }

    public String put(byte[] bytes, String remoteFile, boolean append) throws IOException, FTPException {
        String name = upload(new ByteArrayInputStream(bytes), remoteFile, append, remoteFile);
        postTransferChecks(bytes, remoteFile, transferType, append);
        return name;
    }

    public void get(String localPath, String remoteFile) throws IOException, FTPException {
        if (new File(localPath).isDirectory()) {
            localPath = new File(localPath, new File(remoteFile).getName()).getPath();
        }
        boolean append = resumePending;
        if (append && resumeOffset == 0) {
            resumeOffset = new File(localPath).length();
        }
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(localPath, append))) {
            download(out, remoteFile);
        }
        postTransferChecks(localPath, remoteFile, transferType, false);
    }

    public void get(OutputStream destStream, String remoteFile) throws IOException, FTPException {
        download(destStream, remoteFile);
    }

    public byte[] get(String remoteFile) throws IOException, FTPException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        download(out, remoteFile);
        byte[] bytes = out.toByteArray();
        postTransferChecks(bytes, remoteFile, transferType, false);
        return bytes;
    }

    /**
     * Called after each transfer of a local file; subclasses check its integrity.
     */
    protected void postTransferChecks(String localPath, String remoteFile, FTPTransferType transferType,
                                      boolean append) throws FTPException, IOException {
    }

    /**
     * Called after each transfer of bytes; subclasses check their integrity.
     */
    protected void postTransferChecks(byte[] bytes, String remoteFile, FTPTransferType transferType,
                                      boolean append) throws FTPException, IOException {
    }

    /**
     * @return the stream of the data connection that downloads read
     */
    protected InputStream getInputStream() throws IOException {
        return data.getInputStream();
    }

    /**
     * @return the stream of the data connection that uploads write
     */
    protected OutputStream getOutputStream() throws IOException {
        return data.getOutputStream();
    }

    /** reads one character of ASCII data */
    protected int readChar(LineNumberReader in) throws IOException {
        return in.read();
    }

    /** reads one line of a listing */
    protected String readLine(LineNumberReader in) throws IOException {
        return in.readLine();
    }

    /** reads a chunk of binary data */
    protected int readChunk(BufferedInputStream in, byte[] chunk, int chunksize) throws IOException {
        return in.read(chunk, 0, chunksize);
    }

    private String upload(InputStream in, String remoteFile, boolean append, String nameForType)
        throws IOException, FTPException {
        checkConnection(true);
        FTPTransferType saved = detectType(nameForType);
        if (resumePending) {
            long done = size(remoteFile);
            log.debug("Resuming upload of " + remoteFile + " at " + done);
            long skipped = 0;
            while (skipped < done) {
                long n = in.skip(done - skipped);
                if (n <= 0) {
                    if (in.read() < 0) {
                        break;
                    }
                    n = 1;
                }
                skipped += n;
            }
            append = true;
        }
        if (monitorEx != null) {
            monitorEx.transferStarted(TransferDirection.UPLOAD, remoteFile);
        }
        try {
            openData((append ? "APPE " : "STOR ") + remoteFile, 0);
            long total = 0;
            try {
                OutputStream out = getOutputStream();
                total = transferType.equals(FTPTransferType.ASCII) ? writeAscii(in, out) : writeBinary(in, out);
                out.flush();
                out.close();
            } catch (IOException ex) {
                abortData();
                throw ex;
            }
            endData();
            log.debug("Uploaded " + total + " bytes to " + remoteFile);
            uploadCount++;
            return remoteFile;
        } finally {
            restoreType(saved);
            resumePending = false;
            if (monitorEx != null) {
                monitorEx.transferComplete(TransferDirection.UPLOAD, remoteFile);
            }
        }
    }

    private void download(OutputStream out, String remoteFile) throws IOException, FTPException {
        checkConnection(true);
        FTPTransferType saved = detectType(remoteFile);
        if (monitorEx != null) {
            monitorEx.transferStarted(TransferDirection.DOWNLOAD, remoteFile);
        }
        try {
            openData("RETR " + remoteFile, resumePending ? resumeOffset : 0);
            long total = 0;
            try {
                InputStream in = getInputStream();
                total = transferType.equals(FTPTransferType.ASCII) ? readAscii(in, out) : readBinary(in, out);
                out.flush();
            } catch (IOException ex) {
                abortData();
                throw ex;
            }
            endData();
            log.debug("Downloaded " + total + " bytes from " + remoteFile);
            downloadCount++;
        } finally {
            restoreType(saved);
            resumePending = false;
            resumeOffset = 0;
            if (monitorEx != null) {
                monitorEx.transferComplete(TransferDirection.DOWNLOAD, remoteFile);
            }
        }
    }

    /**
     * With detection on, switches the type to suit the file name.
     *
     * @return the type to restore afterwards
     */
    private FTPTransferType detectType(String name) throws IOException, FTPException {
        FTPTransferType saved = transferType;
        if (detectTransferMode && name != null) {
            if (FileTypes.ASCII.matches(name) && transferType.equals(FTPTransferType.BINARY)) {
                setType(FTPTransferType.ASCII);
            } else if (FileTypes.BINARY.matches(name) && transferType.equals(FTPTransferType.ASCII)) {
                setType(FTPTransferType.BINARY);
            }
        }
        if (saved != transferType) {
            log.debug("Autodetect: transfer type " + transferType + " for " + name);
        }
        return saved;
    }

    /**
     * Puts back the type saved by detectType(), telling the server if it changed.
     */
    private void restoreType(FTPTransferType saved) {
        if (saved != transferType) {
            try {
                setType(saved);
            } catch (IOException | FTPException ex) {
                transferType = saved;
                log.debug("Could not restore transfer type: " + ex.getMessage());
            }
        }
    }

    /**
     * Opens a data connection and sends the transfer command (after REST when offset > 0).
     */
    private void openData(String command, long offset) throws IOException, FTPException {
        cancelled = false;
        data = control.createDataSocket(connectMode);
        try {
            if (offset > 0) {
                lastReply = control.sendCommand("REST " + offset);
                lastValidReply = control.validateReply(lastReply, "350");
            }
            lastReply = control.sendCommand(command);
            lastValidReply = control.validateReply(lastReply, new String[] { "125", "150" });
        } catch (IOException | FTPException ex) {
            closeData();
            throw ex;
        }
    }

    /**
     * Closes the data connection and checks the server's closing reply.
     */
    private void endData() throws IOException, FTPException {
        closeData();
        lastReply = control.readReply();
        if (cancelled) {
            throw new FTPTransferCancelledException();
        }
        lastValidReply = control.validateReply(lastReply, new String[] { "225", "226", "250" });
    }

    /**
     * Closes the data connection after a failure and reads the reply the server sends then.
     */
    private void abortData() {
        closeData();
        try {
            lastReply = control.readReply();
        } catch (IOException ex) {
            log.debug("No reply after the failed transfer: " + ex.getMessage());
        }
    }

    private void closeData() {
        if (data != null) {
            try {
                data.close();
            } catch (IOException ex) {
                log.debug("Error closing data socket: " + ex.getMessage());
            }
            data = null;
        }
    }

    private long readBinary(InputStream in, OutputStream out) throws IOException {
        BufferedInputStream bin = new BufferedInputStream(in, CHUNK_SIZE);
        byte[] chunk = new byte[CHUNK_SIZE];
        Progress progress = new Progress();
        int n;
        while (!cancelled && (n = readChunk(bin, chunk, chunk.length)) >= 0) {
            out.write(chunk, 0, n);
            progress.add(n);
        }
        return progress.done();
    }

    /** ASCII download: every line ending becomes the local one */
    private long readAscii(InputStream in, OutputStream out) throws IOException {
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(in, ASCII_CHARSET));
        Writer writer = new BufferedWriter(new OutputStreamWriter(out, ASCII_CHARSET));
        String eol = System.getProperty("line.separator");
        Progress progress = new Progress();
        int ch;
        while (!cancelled && (ch = readChar(reader)) >= 0) {
            // Only LF is swapped for the local line separator here, and a CR is copied as it
            // comes, so a server's CRLF becomes CR plus the local separator (for example CR CR LF
            // on Windows); edtFTPj instead turns each CRLF in ASCII data into the local line
            // separator.
            if (ch == '\n') {
                writer.write(eol);
            } else {
                writer.write(ch);
            }
            progress.add(1);
        }
        writer.flush();
        return progress.done();
    }

    private long writeBinary(InputStream in, OutputStream out) throws IOException {
        byte[] chunk = new byte[CHUNK_SIZE];
        Progress progress = new Progress();
        int n;
        while (!cancelled && (n = in.read(chunk)) >= 0) {
            out.write(chunk, 0, n);
            progress.add(n);
        }
        return progress.done();
    }

    /** ASCII upload: CR, LF and CRLF all become CRLF */
    private long writeAscii(InputStream in, OutputStream out) throws IOException {
        InputStream bin = new BufferedInputStream(in, CHUNK_SIZE);
        OutputStream bout = new BufferedOutputStream(out, CHUNK_SIZE);
        Progress progress = new Progress();
        int prev = -1;
        int b;
        while (!cancelled && (b = bin.read()) >= 0) {
            if (b == '\n') {
                if (prev != '\r') {
                    bout.write('\r');
                    bout.write('\n');
                }
            } else if (b == '\r') {
                bout.write('\r');
                bout.write('\n');
            } else {
                bout.write(b);
            }
            prev = b;
            progress.add(1);
        }
        bout.flush();
        return progress.done();
    }

    /** counts the bytes of a transfer, reports them and applies the throttle */
    private final class Progress {
        private long total;
        private long sinceReport;

        Progress() {
            if (throttler != null) {
                throttler.reset();
            }
        }

        void add(int n) {
            total += n;
            sinceReport += n;
            if (throttler != null) {
                throttler.throttleTransfer(total);
            }
            if (monitor != null && sinceReport >= monitorInterval) {
                monitor.bytesTransferred(total);
                sinceReport = 0;
            }
        }

        long done() {
            if (monitor != null) {
                monitor.bytesTransferred(total);
            }
            return total;
        }
    }

    // ---- listings

    /**
     * @return the names in the current directory (NLST)
     */
    public String[] dir() throws IOException, FTPException {
        return dir(null, false);
    }

    public String[] dir(String dirname) throws IOException, FTPException {
        return dir(dirname, false);
    }

    /**
     * @param full true for the server's full listing lines (LIST), false for names (NLST)
     */
    public String[] dir(String dirname, boolean full) throws IOException, FTPException {
        List<String> lines = list(full ? "LIST" : "NLST", dirname);
        return lines.toArray(new String[lines.size()]);
    }

    public FTPFile[] dirDetails(String dirname) throws IOException, FTPException, ParseException {
        return fileFactory.parse(dir(dirname, true));
    }

    public void dirDetails(String dirname, DirectoryListCallback lister)
        throws IOException, FTPException, ParseException {
        for (FTPFile file : dirDetails(dirname)) {
            lister.listDirectoryEntry(file);
        }
    }

    /**
     * @return the listing entry of one file, or null if the server lists none
     */
    public FTPFile fileDetails(String name) throws IOException, FTPException {
        FTPFile[] files;
        try {
            files = dirDetails(name);
        } catch (ParseException ex) {
            throw new FTPException("Could not parse the listing of " + name + ": " + ex.getMessage());
        }
        String base = name.substring(name.lastIndexOf('/') + 1);
        for (FTPFile f : files) {
            if (f.getName().equals(base)) {
                return f;
            }
        }
        return files.length > 0 ? files[0] : null;
    }

    private List<String> list(String command, String dirname) throws IOException, FTPException {
        checkConnection(true);
        cancelled = false;
        data = control.createDataSocket(connectMode);
        List<String> lines = new ArrayList<String>();
        try {
            lastReply = control.sendCommand(dirname == null || dirname.length() == 0 ? command : command + " " + dirname);
            if (lastReply.getReplyCode().equals("450")) {
                // some servers say "no files" this way
                closeData();
                lastValidReply = lastReply;
                return lines;
            }
            lastValidReply = control.validateReply(lastReply, new String[] { "125", "150" });
        } catch (IOException | FTPException ex) {
            closeData();
            throw ex;
        }
        try {
            String enc = controlEncoding != null ? controlEncoding : FTPControlSocket.DEFAULT_ENCODING;
            LineNumberReader in = new LineNumberReader(new InputStreamReader(getInputStream(), enc));
            String line;
            while ((line = readLine(in)) != null) {
                if (line.trim().length() > 0) {
                    lines.add(line);
                }
            }
        } catch (IOException ex) {
            abortData();
            throw ex;
        }
        endData();
        return lines;
    }

    // ---- files and directories

    public void delete(String remoteFile) throws IOException, FTPException {
        checkConnection(true);
        lastReply = control.sendCommand("DELE " + remoteFile);
        lastValidReply = control.validateReply(lastReply, new String[] { "200", "250" });
        deleteCount++;
    }

    public void rename(String from, String to) throws IOException, FTPException {
        checkConnection(true);
        lastReply = control.sendCommand("RNFR " + from);
        lastValidReply = control.validateReply(lastReply, "350");
        lastReply = control.sendCommand("RNTO " + to);
        lastValidReply = control.validateReply(lastReply, new String[] { "200", "250" });
    }

    public void rmdir(String dir) throws IOException, FTPException {
        checkConnection(true);
        lastReply = control.sendCommand("RMD " + dir);
        lastValidReply = control.validateReply(lastReply, new String[] { "200", "250", "257" });
    }

    public void mkdir(String dir) throws IOException, FTPException {
        checkConnection(true);
        lastReply = control.sendCommand("MKD " + dir);
        lastValidReply = control.validateReply(lastReply, new String[] { "200", "250", "257" });
    }

    public void chdir(String dir) throws IOException, FTPException {
        checkConnection(true);
        lastReply = control.sendCommand("CWD " + dir);
        lastValidReply = control.validateReply(lastReply, new String[] { "200", "250" });
    }

    public void cdup() throws IOException, FTPException {
        checkConnection(true);
        lastReply = control.sendCommand("CDUP");
        lastValidReply = control.validateReply(lastReply, new String[] { "200", "250" });
    }

    /**
     * @return the current remote directory, from the quoted part of the PWD reply
     */
    public String pwd() throws IOException, FTPException {
        checkConnection(true);
        lastReply = control.sendCommand("PWD");
        lastValidReply = control.validateReply(lastReply, "257");
        String text = lastValidReply.getReplyText();
        int start = text.indexOf('"');
        if (start < 0) {
            return text.trim();
        }
        StringBuilder dir = new StringBuilder();
        for (int i = start + 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    i++;
                } else {
                    break;
                }
            }
            dir.append(c);
        }
        return dir.toString();
    }

    // ---- counters

    public int getDownloadCount() {
        return downloadCount;
    }

    public void resetDownloadCount() {
        downloadCount = 0;
    }

    public int getUploadCount() {
        return uploadCount;
    }

    public void resetUploadCount() {
        uploadCount = 0;
    }

    public int getDeleteCount() {
        return deleteCount;
    }

    public void resetDeleteCount() {
        deleteCount = 0;
    }

    @Override
    public String toString() {
        return "[FTP," + remoteHost + "," + controlPort + "," + id + "]";
    }
}
