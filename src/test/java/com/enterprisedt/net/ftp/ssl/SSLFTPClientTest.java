/*
 * Tests the FTPS client against the shared test server's two listeners. The client factory points
 * at the loopback port it is given and, when asked to trust the server, loads the server's PEM as
 * a root certificate. The tests cover explicit AUTH TLS with transfers in active and passive
 * modes, implicit TLS, and refusal of an untrusted or misnamed certificate. They also cover
 * acceptance when validation is off, and a handshake that fails because the listener does not
 * speak TLS first. Secure-transfer checks use the server's record, cleared just before the
 * transfers under test.
 */
package com.enterprisedt.net.ftp.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.util.license.License;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SSLFTPClient against Apache FtpServer with an explicit and an implicit TLS
 * listener (see {@link FtpsTestServer}).
 */
class SSLFTPClientTest {

    @TempDir
    static Path tmp;

    static FtpsTestServer server;

    static Path home;

    @BeforeAll
    static void startServer() throws Exception {
        License.setLicensedForTesting(true);
        server = FtpsTestServer.start(tmp);
        home = server.home.toPath();
    }

    @AfterAll
    static void stopServer() {
        // Skipped when setup failed before the server existed.
        if (server != null) {
            server.stop();
        }
    }

    private static SSLFTPClient client(int port, boolean trustServer) throws Exception {
        SSLFTPClient client = new SSLFTPClient();
        client.setRemoteHost("127.0.0.1");
        client.setRemotePort(port);
        if (trustServer) {
            client.loadRootCertificates(server.certificatePem);
        }
        return client;
    }

    @Test
    void explicitTlsTransfersOverPrivateDataChannels() throws Exception {
        SSLFTPClient client = client(server.explicitPort, true);
        client.connect();
        // After connect the control channel is still plain; only AUTH TLS makes it secure.
        assertFalse(client.isControlSecure());
        client.auth(SSLFTPClient.AUTH_TLS);
        assertTrue(client.isControlSecure());
        client.login("user", "secret");
        client.setType(FTPTransferType.BINARY);
        // Clears entries from earlier tests, so only this test's three transfers are counted.
        server.secureTransfers.clear();

        byte[] up = "uploaded over TLS\r\n".getBytes(StandardCharsets.UTF_8);
        client.put(up, "up.bin");
        assertArrayEquals(up, Files.readAllBytes(home.resolve("up.bin")));

        // 200000 bytes from a fixed seed give a download that is repeatable and large enough to
        // need many reads.
        byte[] down = new byte[200000];
        new java.util.Random(1).nextBytes(down);
        Files.write(home.resolve("down.bin"), down);
        // The download runs in active mode and the listing in passive mode, so both kinds of data
        // connection are checked for TLS.
        client.setConnectMode(FTPConnectMode.ACTIVE);
        assertArrayEquals(down, client.get("down.bin"));
        client.setConnectMode(FTPConnectMode.PASV);
        assertTrue(Arrays.asList(client.dir(".")).contains("down.bin"));

        // Put, get and dir give three transfers, all secure; awaiting them allows for the server
        // recording each one just after its reply.
        assertEquals(Arrays.asList(true, true, true), server.awaitTransfers(3));
        // The first certificate in the chain is the server's own, named localhost.
        assertEquals("localhost", ((SSLFTPCertificate)client.getCertificateChain().get(0))
            .getSubjectName().getCommonName());
        client.quit();
    }

    @Test
    void implicitFtpsConnectsSecureAndLists() throws Exception {
        Files.write(home.resolve("implicit.txt"), "x".getBytes(StandardCharsets.UTF_8));
        SSLFTPClient client = client(server.implicitPort, true);
        client.setImplicitFTPS(true);
        client.connect();
        // With implicit TLS the control channel is secure from connect, without any AUTH.
        assertTrue(client.isControlSecure());
        client.login("user", "secret");
        // Passing PROT_PRIVATE to auth makes the data channels private, so the one listing must be
        // recorded as secure.
        client.auth(SSLFTPClient.PROT_PRIVATE);
        server.secureTransfers.clear();
        assertTrue(Arrays.asList(client.dir(".")).contains("implicit.txt"));
        assertEquals(Arrays.asList(true), server.awaitTransfers(1));
        client.quit();
    }

    @Test
    void untrustedCertificateIsRefusedWhileValidating() throws Exception {
        // explicit: refused at AUTH, with the chain
        SSLFTPClient client = client(server.explicitPort, false);
        // Connect succeeds because explicit TLS starts only at AUTH.
        client.connect();
        SSLFTPCertificateException ex =
            assertThrows(SSLFTPCertificateException.class, () -> client.auth(SSLFTPClient.AUTH_TLS));
        assertTrue(ex.getMessage().contains("not trusted"), ex.getMessage());
        // The refusal carries the server's chain, so the certificate can be inspected after the
        // refusal.
        Vector chain = ex.getCertificates();
        assertEquals("localhost", ((SSLFTPCertificate)chain.get(0)).getSubjectName().getCommonName());
        assertEquals("localhost",
            SSLFTPClient.getServerCertificate("127.0.0.1", server.explicitPort).getSubjectName().getCommonName());

        // implicit: refused at connect
        SSLFTPClient implicit = client(server.implicitPort, false);
        implicit.setImplicitFTPS(true);
        // With implicit TLS the handshake and its validation happen inside connect, so the refusal
        // comes there.
        assertThrows(SSLFTPCertificateException.class, implicit::connect);

        // trusted, but not issued to the name the validator expects
        SSLFTPClient misnamed = client(server.explicitPort, true);
        // The validator expects a name other than localhost, so a certificate trusted by its root
        // is still rejected by name.
        misnamed.setCustomValidator(new SSLFTPStandardValidator("ftp.example.com"));
        misnamed.connect();
        ex = assertThrows(SSLFTPCertificateException.class, () -> misnamed.auth(SSLFTPClient.AUTH_TLS));
        // "rejected" here, against "not trusted" above, tells a name mismatch apart from an
        // unknown issuer.
        assertTrue(ex.getMessage().contains("rejected"), ex.getMessage());
    }

    @Test
    void untrustedCertificateIsAcceptedWithValidationOff() throws Exception {
        SSLFTPClient client = client(server.explicitPort, false);
        // Validation is off and the custom validator accepts every chain, so the self-signed
        // certificate passes without loading its root.
        client.setValidateServer(false);
        client.setCustomValidator(new SSLFTPValidator() {
            @Override
            public boolean validateServerCertificate(boolean recommendedAccept, Vector chain, String host) {
                return true;
            }
        });
        client.connect();
        client.auth(SSLFTPClient.AUTH_TLS);
        client.login("user", "secret");
        // The user's home is shown as "/", proving that login worked over the accepted channel.
        assertEquals("/", client.pwd());
        client.quit();
    }

    @Test
    void failedHandshakeIsAnIOExceptionNotACertificateRefusal() throws Exception {
        // implicit TLS against the explicit listener, which greets in the clear
        SSLFTPClient client = client(server.explicitPort, true);
        client.setImplicitFTPS(true);
        IOException ex = assertThrows(IOException.class, client::connect);
        // The plain greeting breaks the TLS handshake, which is reported as an IOException naming
        // the handshake.
        assertTrue(ex.getMessage().contains("handshake"), ex.getMessage());
    }
}
