/* Replacement for the PureTLS class SSLContext used by edtFTPj/PRO, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.puretls;

import com.enterprisedt.net.puretls.cert.CertificateVerifyException;
import com.enterprisedt.net.puretls.cert.WrappedObject;
import com.enterprisedt.net.puretls.cert.X509Cert;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.Socket;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The settings shared by the SSL sockets of one client: the policy, the trusted
 * roots, the verifier and the client's own key. It makes client-mode JSSE sockets.
 * <p>
 * A server's chain is checked with PKIX against the root certificates set here
 * (and nothing else). The result is the verifier's "recommended accept"; the
 * verifier decides. If the policy accepts unverifiable certificates, every chain
 * is accepted and the verifier is not asked.
 */
public class SSLContext {

    private final SSLPolicy policy = new SSLPolicy();

    /** trusted roots, as X509Certs */
    private Vector rootCertificates = new Vector();

    private SSLPeerCertVerifier verifier;

    private KeyManager[] keyManagers;

    /** made on first use; one per context so that data channels can resume the control session */
    private javax.net.ssl.SSLContext jsseContext;

    public SSLContext() {
    }

    /**
     * @param roots the trusted root certificates, as X509Certs
     */
    public void setRootCertificates(Vector roots) {
        rootCertificates = roots;
    }

    public SSLPolicy getPolicy() {
        return policy;
    }

    public void setVerifier(SSLPeerCertVerifier verifier) {
        this.verifier = verifier;
    }

    /**
     * Loads the client's key and certificate chain from a PEM file.
     */
    public void loadEAYKeyFile(String path, String password) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            loadEAYKeyFile(in, password);
        }
    }

    /**
     * Loads the client's key and certificate chain from PEM text: a PKCS#8 key
     * ("PRIVATE KEY", or "ENCRYPTED PRIVATE KEY" with the password) followed or
     * preceded by its "CERTIFICATE" blocks, the client's own first.
     */
    public void loadEAYKeyFile(InputStream in, String password) throws IOException {
        String pem = new String(in.readAllBytes(), "US-ASCII");
        try {
            PKCS8EncodedKeySpec keySpec;
            byte[] der = WrappedObject.loadObject(new BufferedReader(new StringReader(pem)), "PRIVATE KEY", null);
            if (der != null) {
                keySpec = new PKCS8EncodedKeySpec(der);
            } else {
                der = WrappedObject.loadObject(new BufferedReader(new StringReader(pem)), "ENCRYPTED PRIVATE KEY", null);
                if (der == null) {
                    throw new SSLException("No PKCS#8 private key found (other key formats are not read)");
                }
                EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
                AlgorithmParameters params = info.getAlgParameters();
                String alg = info.getAlgName().equals("PBES2") ? params.toString() : info.getAlgName();
                Cipher cipher = Cipher.getInstance(alg);
                cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(alg)
                    .generateSecret(new PBEKeySpec(password.toCharArray())), params);
                keySpec = info.getKeySpec(cipher);
            }
            List<Certificate> certs = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new StringReader(pem));
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            while ((der = WrappedObject.loadObject(reader, "CERTIFICATE", null)) != null) {
                certs.add(factory.generateCertificate(new ByteArrayInputStream(der)));
            }
            if (certs.isEmpty()) {
                throw new SSLException("No certificate found");
            }
            String keyAlg = certs.get(0).getPublicKey().getAlgorithm();
            setClientCertPrivKey(certs.toArray(new Certificate[0]),
                KeyFactory.getInstance(keyAlg).generatePrivate(keySpec));
        } catch (GeneralSecurityException ex) {
            throw new SSLException("Could not read the key file: " + ex.getMessage(), ex);
        }
    }

    /**
     * Sets the certificate chain and key the client shows when the server asks for one.
     */
    public void setClientCertPrivKey(Certificate[] certificates, PrivateKey key)
        throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setKeyEntry("client", key, new char[0], certificates);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, new char[0]);
        keyManagers = kmf.getKeyManagers();
        jsseContext = null;
    }

    /**
     * Layers a client-mode TLS socket over a connected one. No handshake is done yet.
     *
     * @param host the name the session is kept under (and sent as SNI)
     * @param port the port the session is kept under
     * @param autoClose whether closing the TLS socket closes the plain one
     */
    public javax.net.ssl.SSLSocket createSocket(Socket plain, String host, int port, boolean autoClose)
        throws IOException {
        javax.net.ssl.SSLSocket socket;
        synchronized (this) {
            if (jsseContext == null) {
                try {
                    jsseContext = javax.net.ssl.SSLContext.getInstance("TLS");
                    jsseContext.init(keyManagers, new TrustManager[] {new ChainChecker()}, null);
                } catch (GeneralSecurityException ex) {
                    throw new SSLException("Could not set up TLS: " + ex.getMessage(), ex);
                }
            }
            socket = (javax.net.ssl.SSLSocket)jsseContext.getSocketFactory().createSocket(plain, host, port, autoClose);
        }
        socket.setUseClientMode(true);
        socket.setEnabledProtocols(policy.protocols(socket.getSupportedProtocols()));
        String[] suites = policy.cipherSuiteNames();
        if (suites != null) {
            socket.setEnabledCipherSuites(suites);
        }
        return socket;
    }

    /**
     * Checks a server's chain against the roots, then asks the verifier.
     */
    private void checkServer(X509Certificate[] chain, String authType) throws CertificateException {
        if (policy.acceptUnverifiableCertificatesP()) {
            return;
        }
        String reason = null;
        Vector roots = rootCertificates;
        if (roots.isEmpty()) {
            reason = "no trusted root certificates are loaded";
        } else {
            try {
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                store.load(null, null);
                for (int i = 0; i < roots.size(); i++) {
                    store.setCertificateEntry("root" + i, ((X509Cert)roots.get(i)).getCertificate());
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
                tmf.init(store);
                ((X509TrustManager)tmf.getTrustManagers()[0]).checkServerTrusted(chain, authType);
            } catch (CertificateException ex) {
                reason = ex.getMessage();
            } catch (GeneralSecurityException | IOException ex) {
                reason = ex.toString();
            }
        }
        Vector certs = new Vector();
        for (X509Certificate c : chain) {
            certs.add(new X509Cert(c));
        }
        SSLPeerCertVerifier v = verifier;
        boolean accept = (v != null) ? v.acceptPeerCertificate(certs, reason == null) : reason == null;
        if (!accept) {
            String msg = "Server certificate '" + chain[0].getSubjectX500Principal().getName() + "' " +
                (reason != null ? "is not trusted: " + reason : "was rejected by the validator");
            SSLDebug.debug(16, msg);
            CertificateException ex = new CertificateException(msg);
            ex.initCause(new CertificateVerifyException(msg, certs));
            throw ex;
        }
    }

    /** the trust manager of the JSSE context: hands server chains to checkServer */
    private class ChainChecker extends X509ExtendedTrustManager {

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            checkServer(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
            checkServer(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
            checkServer(chain, authType);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("Client certificates are not checked here");
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
            checkClientTrusted(chain, authType);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
            checkClientTrusted(chain, authType);
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
