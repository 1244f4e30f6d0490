/*
 * Starts an FTPS server for tests, with one listener that upgrades with AUTH and one that speaks
 * TLS from the first byte. The constructor first runs keytool to make a key pair and certificate
 * in a PKCS12 store. It then writes that certificate as a PEM file and into a separate trust store
 * for clients, and builds one SSL configuration from the store that both listeners share. A user
 * with write rights is added, and an ftplet records whether the data connection of each finished
 * transfer was secure, into a list that tests clear and read. The listeners bind free ports, so
 * the port fields are read only after the server has started.
 */
package com.enterprisedt.net.ftp.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Test helper: an Apache FtpServer on 127.0.0.1 with an explicit (AUTH TLS) and an
 * implicit TLS listener on free ports, and the user "user" (password "secret") whose
 * home is a new folder. Its self-signed certificate (CN=localhost, SAN localhost and
 * 127.0.0.1) is made by keytool at start.
 */
public final class FtpsTestServer {

    /**
     * Known only after start, because the listener binds port 0 and the system picks the port.
     */
    public final int explicitPort;

    public final int implicitPort;

    public final File home;

    /** the server's certificate as a PEM file */
    public final String certificatePem;

    /** a PKCS12 trust store holding the certificate, password "secret" */
    public final String trustStore;

    /** for each finished transfer (226 reply): was its data connection secure */
    public final List<Boolean> secureTransfers = new CopyOnWriteArrayList<>();

    /** the server notes a transfer just after its reply: wait until it holds n of them */
    public List<Boolean> awaitTransfers(int n) throws InterruptedException {
        // Polls at most 100 times, 20 ms apart, about 2 s; if fewer than n arrive it still
        // returns, and the caller's comparison shows the shortfall.
        for (int i = 0; i < 100 && secureTransfers.size() < n; i++) {
            Thread.sleep(20);
        }
        // A copy, so later server entries do not change what the caller compares.
        return new java.util.ArrayList<>(secureTransfers);
    }

    private final FtpServer server;

    private FtpsTestServer(Path dir) throws Exception {
        // createDirectories also accepts a home folder that already exists.
        home = Files.createDirectories(dir.resolve("home")).toFile();
        String keystore = dir.resolve("server.p12").toString();
        // A P-256 EC key, valid for two days, named for localhost with both localhost and the
        // loopback address as alternative names, so host checks pass for either one.
        keytool("-genkeypair", "-alias", "ftps", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", keystore, "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keys.load(in, "secret".toCharArray());
        }
        Certificate cert = keys.getCertificate("ftps");
        certificatePem = dir.resolve("server.pem").toString();
        // The MIME encoder breaks the Base64 into 76-character lines between the PEM header and
        // footer.
        Files.writeString(Path.of(certificatePem), "-----BEGIN CERTIFICATE-----\n"
            + Base64.getMimeEncoder().encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // A key store must be loaded before use; loading from null creates it empty.
        trust.load(null, null);
        trust.setCertificateEntry("ftps", cert);
        trustStore = dir.resolve("trust.p12").toString();
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            trust.store(out, "secret".toCharArray());
        }

        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(new File(keystore));
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword("secret");
        ssl.setKeyPassword("secret");
        SslConfiguration sslConfig = ssl.createSslConfiguration();

        FtpServerFactory factory = new FtpServerFactory();
        Listener explicit = listener(sslConfig, false);
        Listener implicit = listener(sslConfig, true);
        factory.addListener("default", explicit);
        factory.addListener("implicit", implicit);
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        // Without the write authority the user could not upload, create folders or delete.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        // afterCommand runs once the reply is sent; 226 is the FTP reply for a completed transfer,
        // so each finished transfer adds one entry.
        factory.getFtplets().put("secure", new DefaultFtplet() {
            @Override
            public FtpletResult afterCommand(FtpSession session, FtpRequest request, FtpReply reply) {
                if (reply.getCode() == 226) {
                    secureTransfers.add(session.getDataConnection().isSecure());
                }
                // DEFAULT lets the server carry on as if no ftplet were present.
                return FtpletResult.DEFAULT;
            }
        });
        server = factory.createServer();
        server.start();
        // Read after start, when the ports have been bound.
        explicitPort = explicit.getPort();
        implicitPort = implicit.getPort();
    }

    /**
     * @param dir a new folder for the key store and the user's home
     */
    public static FtpsTestServer start(Path dir) throws Exception {
        return new FtpsTestServer(dir);
    }

    private static Listener listener(SslConfiguration ssl, boolean implicit) {
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(0);
        lf.setSslConfiguration(ssl);
        // true means the listener starts TLS at once; false means it greets in the clear and waits
        // for AUTH.
        lf.setImplicitSsl(implicit);
        return lf.createListener();
    }

    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        // Runs keytool from the running JDK's own bin folder, so it does not rely on the PATH.
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // Error output is merged into the one stream that is read to its end, so the process
        // cannot block on a full, unread pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the setup and shows keytool's output as the message.
        assertEquals(0, p.waitFor(), out);
    }

    public void stop() {
        server.stop();
    }
}
