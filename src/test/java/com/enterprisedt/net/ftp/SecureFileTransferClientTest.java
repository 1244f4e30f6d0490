/*
 * Checks the high-level transfer client, through its async layer, against servers started once for
 * the whole class and shared by every test. The setup starts a plain FTP server, an FTPS server
 * with explicit and implicit listeners, and an SFTP server. It then splits the SFTP server's
 * "host:port" reply into the static fields that the client factory reads. Each test builds its own
 * client from the factory, so only the servers and the temp folder are shared. The FTPS server
 * records whether each finished transfer's data channel was secure, and the main test checks that
 * list at its end.
 */
package com.enterprisedt.net.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.enterprisedt.net.ftp.ssl.FtpsTestServer;
import com.enterprisedt.util.license.License;
import com.nortetix.ftpeek.FtpTestServer;
import com.nortetix.ftpeek.SftpTestServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * SecureFileTransferClient, through its async layer, against in-process servers: Apache FtpServer for
 * FTP and for FTPS (an explicit and an implicit TLS listener), Apache SSHD for SFTP.
 */
class SecureFileTransferClientTest {

    /**
     * Shared by every test in the class; local file names carry the protocol name so the
     * parameterized runs never overwrite each other's files.
     */
    @TempDir
    static Path tmp;

    static FtpTestServer ftp;

    static FtpsTestServer ftps;

    static String sftpHost;

    static int sftpPort;

    @BeforeAll
    static void startServers() throws Exception {
        // The flag is set before any server or client exists, because the clients check it.
        License.setLicensedForTesting(true);
        ftp = FtpTestServer.start();
        ftps = FtpsTestServer.start(Files.createDirectory(tmp.resolve("ftps")));
        // The SFTP helper gives its address as one "host:port" string, e.g. "h:2222" becomes host
        // "h" and port 2222, cut at the first colon.
        String hostPort = SftpTestServer.start(Files.createDirectory(tmp.resolve("sftphome")));
        sftpHost = hostPort.substring(0, hostPort.indexOf(':'));
        sftpPort = Integer.parseInt(hostPort.substring(hostPort.indexOf(':') + 1));
    }

    @AfterAll
    static void stopServers() {
        ftp.stop();
        ftps.stop();
    }

    @BeforeEach
    void licensed() {
        // Set again before each test because the script engine test switches this flag off and
        // back on, and a test here must not run unlicensed.
        License.setLicensedForTesting(true);
    }

    private static SecureFileTransferClient client(Protocol protocol) throws Exception {
        SecureFileTransferClient client = new SecureFileTransferClient();
        client.setProtocol(protocol);
        // Only SFTP uses the host its server reported; FTP and both FTPS modes use loopback.
        client.setRemoteHost(protocol == Protocol.SFTP ? sftpHost : "127.0.0.1");
        // Picks the port by protocol, and any protocol not matched earlier falls through to the
        // SFTP port; the two FTPS modes use the same server on different listeners.
        client.setRemotePort(protocol == Protocol.FTP ? ftp.port : protocol == Protocol.FTPS_EXPLICIT ? ftps.explicitPort
            : protocol == Protocol.FTPS_IMPLICIT ? ftps.implicitPort : sftpPort);
        client.setUserName("user");
        client.setPassword("secret");
        if (protocol == Protocol.FTPS_EXPLICIT || protocol == Protocol.FTPS_IMPLICIT) {
            // The server's certificate is self-signed, so the PEM is loaded for validation to
            // accept it; without it an FTPS connect would be refused.
            client.loadSSLServerValidation(ftps.certificatePem);
        }
        return client;
    }

    /** the names, without the "." and ".." that SFTP listings include */
    private static Set<String> names(String... names) {
        // A sorted set makes the comparison ignore listing order and duplicates; removing "." and
        // ".." lets SFTP listings compare equal to FTP ones.
        Set<String> set = new TreeSet<>(Arrays.asList(names));
        set.removeAll(Arrays.asList(".", ".."));
        return set;
    }

    /** Every job of the client, in a folder of its own on each protocol's server. */
    @ParameterizedTest
    @EnumSource(Protocol.class)
    @Timeout(60)
    void connectsTransfersManagesAndDisconnects(Protocol protocol) throws Exception {
        SecureFileTransferClient client = client(protocol);
        client.connect();
        assertTrue(client.isConnected());
        // Explicit and implicit FTPS share one server home, so the protocol name in the folder
        // keeps their runs apart.
        String dir = "job-" + protocol.name();
        client.createDirectory(dir);
        assertTrue(client.existsDirectory(dir));
        client.changeDirectory(dir);
        // The actual directory is the failure message, since servers differ in how they spell the
        // absolute path.
        assertTrue(client.getRemoteDirectory().endsWith("/" + dir), client.getRemoteDirectory());

        // upload and download a file, a byte array and a stream; each is reported to the event listener
        List<String> events = new CopyOnWriteArrayList<>();
        // Only completions are recorded, so the list shows the order in which the client finished
        // the six transfers.
        client.setEventListener(new EventListener() {
            public void downloadStarted(String connId, String remoteFile) {
            }

            public void downloadCompleted(String connId, String remoteFile) {
                events.add("down " + remoteFile);
            }

            public void uploadStarted(String connId, String remoteFile) {
            }

            public void uploadCompleted(String connId, String remoteFile) {
                events.add("up " + remoteFile);
            }

            public void bytesTransferred(String connId, String remoteFile, long count) {
            }
        });
        Path local = tmp.resolve(protocol + "-up.txt");
        Files.write(local, "a file\n".getBytes(StandardCharsets.UTF_8));
        client.uploadFile(local.toString(), "file.txt");
        byte[] bytes = new byte[100000];
        // A fixed seed gives the same 100000 bytes on every run, so the later download and size
        // checks are repeatable.
        new java.util.Random(7).nextBytes(bytes);
        client.uploadByteArray(bytes, "bytes.bin", WriteMode.OVERWRITE);
        // The upload of a stream ends when the stream is closed, so the listener event and the
        // upload count depend on this try block.
        try (FileTransferOutputStream out = client.uploadStream("stream.txt")) {
            out.write("a stream".getBytes(StandardCharsets.UTF_8));
        }
        Path back = tmp.resolve(protocol + "-down.txt");
        client.downloadFile(back.toString(), "file.txt");
        assertEquals("a file\n", Files.readString(back));
        assertArrayEquals(bytes, client.downloadByteArray("bytes.bin"));
        try (FileTransferInputStream in = client.downloadStream("stream.txt")) {
            assertEquals("a stream", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The exact order shows that events arrive in the order of the calls: three uploads, then
        // three downloads of the same files.
        assertEquals(Arrays.asList("up file.txt", "up bytes.bin", "up stream.txt", "down file.txt", "down bytes.bin",
            "down stream.txt"), events);
        // Three of each: a file, a byte array and a stream.
        assertEquals(3, client.getStatistics().getUploadCount());
        assertEquals(3, client.getStatistics().getDownloadCount());

        // listings: names, FTPFile[] and callback
        Set<String> all = names("bytes.bin", "file.txt", "stream.txt");
        assertEquals(all, names(client.directoryNameList()));
        // An empty path lists the current remote folder, which is the job folder after the earlier
        // cd.
        FTPFile[] files = client.directoryList("");
        List<String> listed = new ArrayList<>();
        for (FTPFile f : files) {
            listed.add(f.getName());
            if (f.getName().equals("bytes.bin")) {
                // The byte array has no line endings to change, so its listed size must be exactly
                // 100000.
                assertEquals(bytes.length, f.size());
            }
        }
        assertEquals(all, names(listed.toArray(new String[0])));
        List<String> called = new ArrayList<>();
        // The callback form is checked against the same three names as the array form.
        client.directoryList("", file -> called.add(file.getName()));
        assertEquals(all, names(called.toArray(new String[0])));

        // a raw command (FTP only), exists, size, modified time, rename, delete
        if (protocol == Protocol.SFTP) {
            // SFTP has no raw command channel, so the call must fail instead of being ignored.
            assertThrows(FTPException.class, () -> client.executeCommand("NOOP"));
        } else {
            client.executeCommand("NOOP");
            // 200 is the reply an FTP server gives to NOOP, and the client keeps it as the last
            // reply.
            assertEquals("200", client.getLastReply().getReplyCode());
        }
        assertTrue(client.exists("file.txt"));
        assertFalse(client.exists("missing.txt"));
        assertEquals(bytes.length, client.getSize("bytes.bin"));
        Date modified = client.getModifiedTime("file.txt");
        // The tolerance is 10 * 60 * 1000 ms, i.e. ten minutes either way, so clock drift between
        // client and server does not fail the test.
        assertTrue(Math.abs(modified.getTime() - System.currentTimeMillis()) < 10 * 60 * 1000, modified.toString());
        client.rename("file.txt", "renamed.txt");
        assertFalse(client.exists("file.txt"));
        client.deleteFile("renamed.txt");
        assertFalse(client.exists("renamed.txt"));

        // several files by wildcard, in a subfolder reached by cd
        Path upDir = Files.createDirectory(tmp.resolve(protocol + "-multi-up"));
        Path downDir = Files.createDirectory(tmp.resolve(protocol + "-multi-down"));
        for (String name : new String[] { "x1.csv", "x2.csv", "y.txt" }) {
            Files.write(upDir.resolve(name), name.getBytes(StandardCharsets.UTF_8));
        }
        client.createDirectory("multi");
        client.changeDirectory("multi");
        // Only x1.csv and x2.csv match the pattern; y.txt stays local.
        client.uploadMultiple(upDir.toString(), "*.csv");
        assertEquals(names("x1.csv", "x2.csv"), names(client.directoryNameList()));
        client.downloadMultiple(downDir.toString(), "*.csv");
        assertEquals("x2.csv", Files.readString(downDir.resolve("x2.csv")));
        // Exactly two local files prove that the download used the same pattern and fetched
        // nothing else.
        assertEquals(2, downDir.toFile().list().length);
        client.deleteMultipleFiles("*.csv");
        assertTrue(names(client.directoryNameList()).isEmpty());
        client.changeToParentDirectory();
        // Going up one level must land back in the job folder, which shows that cd into "multi"
        // was relative to it.
        assertTrue(client.getRemoteDirectory().endsWith("/" + dir), client.getRemoteDirectory());
        client.deleteDirectory("multi");
        assertFalse(client.existsDirectory("multi"));

        client.disconnect();
        assertFalse(client.isConnected());
        // After disconnect, calls fail with FTPException rather than reconnecting on their own.
        assertThrows(FTPException.class, () -> client.exists("bytes.bin"));
        // The list holds every FTPS transfer from all runs so far; plain FTP and SFTP use other
        // servers and add nothing, so this only fails if an FTPS data channel was ever unsecured.
        assertFalse(ftps.secureTransfers.contains(false));
    }

    /** The one-shot URL helpers log in with the URL's user info, transfer, and disconnect. */
    @Test
    @Timeout(60)
    void urlHelpersTransferOnTheirOwnConnection() throws Exception {
        Path local = tmp.resolve("url.txt");
        Files.write(local, "by url".getBytes(StandardCharsets.UTF_8));
        // User, password, host, port and remote path all come from the URL; no client object is
        // configured.
        String url = "sftp://user:secret@" + sftpHost + ":" + sftpPort + "/url.txt";
        SecureFileTransferClient.uploadURLFile(local.toString(), url);
        // The download opens its own connection too, so this reads back the file the upload wrote
        // on the server.
        try (FileTransferInputStream in = SecureFileTransferClient.downloadURLStream(url)) {
            assertEquals("by url", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A failed connect reports its error instead of hanging, and leaves the client able to connect. */
    @Test
    @Timeout(60)
    void failedConnectCompletesWithTheError() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port; closing the socket at once leaves a port with nothing
        // listening, so connect fails quickly with IOException.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        SecureFileTransferClient client = client(Protocol.FTP);
        client.setRemotePort(closedPort);
        assertThrows(IOException.class, client::connect);
        assertFalse(client.isConnected());

        client.setRemotePort(ftp.port);
        // A refused login is an FTPException, unlike the socket failure above.
        client.setPassword("wrong");
        assertThrows(FTPException.class, client::connect);
        assertFalse(client.isConnected());

        client.setPassword("secret");
        // Connecting with the right password after two failures shows that no state from the
        // failed attempts blocks a new one.
        client.connect();
        assertTrue(client.isConnected());
        client.disconnect();
    }

    /** runs a client call on a thread of its own and returns once the call waits for its result */
    private static <T> FutureTask<T> inBackground(Callable<T> job) throws InterruptedException {
        FutureTask<T> task = new FutureTask<>(job);
        Thread thread = new Thread(task);
        // A daemon thread cannot keep the JVM alive if a client call never returns.
        thread.setDaemon(true);
        thread.start();
        // Polls every 10 ms until the thread parks in WAITING or the task ends; there is no limit
        // of its own, so the test's timeout bounds the loop.
        while (thread.getState() != Thread.State.WAITING && !task.isDone()) {
            Thread.sleep(10);
        }
        return task;
    }

    /**
     * With its one connection busy, an operation waits for it; a transfer cancelled while it waits
     * completes at once as cancelled and never runs.
     */
    @Test
    @Timeout(60)
    void queuedOperationsWaitForTheBusyConnectionAndCancelledOnesComplete() throws Exception {
        // Plain FTP with one connection, so each operation must wait for the one before it.
        SecureFileTransferClient client = client(Protocol.FTP);
        client.connect();
        // held.txt exists before the connection is tied up, so the queued exists call can later
        // return true.
        client.uploadByteArray("x".getBytes(StandardCharsets.UTF_8), "held.txt", WriteMode.OVERWRITE);
        Path local = tmp.resolve("never.txt");
        Files.write(local, "never".getBytes(StandardCharsets.UTF_8));

        // the listing holds the connection while its callback waits
        CountDownLatch listing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The listing callback counts down and then blocks on release, which keeps the connection
        // busy for as long as the test wants.
        FutureTask<Object> lister = inBackground(() -> {
            client.directoryList("", file -> {
                listing.countDown();
                try {
                    release.await();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            });
            return null;
        });
        // Waits until the callback has actually run, so the connection is known to be held before
        // anything else is queued.
        assertTrue(listing.await(10, TimeUnit.SECONDS));

        FutureTask<Object> upload = inBackground(() -> {
            client.uploadFile(local.toString(), "never.txt");
            return null;
        });
        FutureTask<Boolean> exists = inBackground(() -> client.exists("held.txt"));
        // Both calls must still be queued behind the listing.
        assertFalse(upload.isDone());
        assertFalse(exists.isDone());

        // Only the upload is a transfer; the exists call must stay queued after the cancel.
        client.cancelAllTransfers();
        // FutureTask wraps what the call threw, so the cancellation is the cause of the
        // ExecutionException, and it arrives while the listing still holds the connection.
        ExecutionException cancelled = assertThrows(ExecutionException.class, () -> upload.get(10, TimeUnit.SECONDS));
        assertInstanceOf(FTPTransferCancelledException.class, cancelled.getCause());
        assertFalse(exists.isDone());

        // Releasing the callback frees the connection; the listing ends and then the queued exists
        // call runs.
        release.countDown();
        lister.get(10, TimeUnit.SECONDS);
        assertTrue(exists.get(10, TimeUnit.SECONDS));
        // never.txt is absent, which proves that the cancelled upload never ran.
        assertFalse(client.exists("never.txt"));
        client.disconnect();
    }
}
