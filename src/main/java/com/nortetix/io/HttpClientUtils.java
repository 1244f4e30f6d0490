package com.nortetix.io;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpClientUtils {
    private static final Logger log = Logger.getLogger(HttpClientUtils.class.getName());

    private static final SSLSocketFactory standardFactory;
    static {
        SSLSocketFactory _standardFactory;
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            SSLContext context = SSLContext.getInstance("SSL");
            context.init(null, trustManagers, null);
            _standardFactory = context.getSocketFactory();
        } catch (Exception e) {
            log.log(Level.SEVERE, "Could not create a standard SSL socket factory; will use the default. " +
                    "This will have the side effect that if trustMismatchedHostnames is called for a URL, " +
                    "it will be trusted for all other URLConnections to that same URL.", e);
            _standardFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        standardFactory = _standardFactory;
    }

    private static final SSLSocketFactory noCheckFactory;
    static {
        SSLContext context;
        try {
            context = SSLContext.getInstance("SSL");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        TrustManager gullible = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };

        try {
            context.init(null, new TrustManager[]{ gullible },null);
        } catch (KeyManagementException e) {
            throw new RuntimeException(e);
        }
        noCheckFactory = context.getSocketFactory();
   }

    private final static HostnameVerifier verifier = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * This should probably only be called when initiating an SSL connection
     * to a server that is trusted, so you can trust its self-signed certificate.
     * See {@link #getCertificateHostnames} below.
     *
     * @param connection the connection to specially trust certs for
     */
    public static void trustSelfSignedCertificates(HttpsURLConnection connection) {
        connection.setSSLSocketFactory(noCheckFactory);
    }

    /**
     * This should probably only be called when initiating an SSL connection
     * to a server that is trusted, so you can trust its self-signed certificate.
     * See {@link #getCertificateHostnames} below.
     *
     * @param connection the connection to specially trust the hostname for
     */
    public static void trustMismatchedHostname(HttpsURLConnection connection) {
        connection.setHostnameVerifier(verifier);
    }

    /**
     * This should probably only be called when initiating an SSL connection
     * to a server that is trusted, so you can trust its self-signed certificate.
     * See {@link #getCertificateHostnames} below.
     *
     * @param connection the connection to specially trust the hostname and/or cert for
     * @param trustMismatchedHostname whether the hostname in the cert doesn't match the hostname of the URL
     * @param trustSelfSignedCertificates whether the cert should be trusted, even if it is from an untrusted authority
     */
    public static void trustInvalidCertificates(HttpsURLConnection connection,
                                                boolean trustMismatchedHostname,
                                                boolean trustSelfSignedCertificates) {
        if (trustSelfSignedCertificates) {
            connection.setSSLSocketFactory(noCheckFactory);
        } else {
            connection.setSSLSocketFactory(standardFactory);
        }

        if (trustMismatchedHostname) {
            connection.setHostnameVerifier(verifier);
        }
    }

    /**
     * This _opens and closes_ a new client-side connection. It returns the hostnames
     * or wildcard hostnames from the SSL certificate of the destination server.
     *
     * @param url the url (really, just the host) to connect to and retrieve cert information about
     * @return a collection of server names that are approved to be served from this SSL certificate
     * @throws IOException if there is an error reading certificates
     */
    public static Collection<String> getCertificateHostnames(URL url) throws IOException {
        // Initiate the SSL Connection
        HttpsURLConnection sslConnection =
                (HttpsURLConnection) url.openConnection();
        sslConnection.setUseCaches(false);
        HttpClientUtils.trustInvalidCertificates(sslConnection, true, true);
        sslConnection.connect();

        try {
            // Store the server names
            Set<String> sslNames = new HashSet<String>();

            // Read the security certificates
            sslConnection.getResponseCode();
            X509Certificate[] certificates =
                    (X509Certificate[]) sslConnection.getServerCertificates();

            // Iterate through the certificates
            for (X509Certificate certificate : certificates) {
                try {
                    // Get the alternative names
                    Collection<List<?>> alternativeNames = certificate.getSubjectAlternativeNames();

                    if (alternativeNames != null) {
                        for (List<?> alternativeNameObjects : alternativeNames) {
                            for (Object object : alternativeNameObjects) {
                                if (object instanceof String) {
                                    String hostname = (String)object;

                                    // Avoid adding "bar.com" in addition to an already added "*.bar.com".
                                    if (hostname.startsWith("*.") || !sslNames.contains("*." + hostname)) {
                                        sslNames.add(hostname);
                                    }
                                }
                            }
                        }
                    }
                } catch (CertificateParsingException e) {
                    log.log(Level.WARNING, "Could not parse hostnames from SSL certificate for server " + url, e);
                }
            }

            return sslNames;
        } finally {
            sslConnection.disconnect();
        }
    }
}
