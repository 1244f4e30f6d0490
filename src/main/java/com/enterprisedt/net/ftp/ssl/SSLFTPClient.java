package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPReply;
import com.enterprisedt.net.ftp.RecursiveOperations;
import com.enterprisedt.net.ftp.pro.ProFTPClient;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.net.puretls.SSLContext;
import com.enterprisedt.net.puretls.SSLDebug;
import com.enterprisedt.net.puretls.SSLException;
import com.enterprisedt.net.puretls.SSLHandshake;
import com.enterprisedt.net.puretls.SSLPeerCertVerifier;
import com.enterprisedt.net.puretls.SSLPrematureCloseException;
import com.enterprisedt.net.puretls.SSLSocket;
import com.enterprisedt.net.puretls.cert.CertificateVerifyException;
import com.enterprisedt.net.puretls.cert.X509Cert;
import com.enterprisedt.util.debug.Logger;
import com.enterprisedt.util.proxy.StreamSocket;
import com.enterprisedt.util.proxy.StreamSocketFactory;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SSLFTPClient extends ProFTPClient implements ProFTPClientInterface
{
  /**
   * SSL/TLS protocol version constants.
   */
  public static class SSLVersion
  {
    /** SSL v3.0 */
    public static final int SSL_V3_0 = 0x0300;

    /** TLS v1.0 */
    public static final int TLS_V1_0 = 0x0301;

    /** TLS v1.1 */
    public static final int TLS_V1_1 = 0x0302;

    /** TLS v1.2 */
    public static final int TLS_V1_2 = 0x0303;

    /**
     * Parses the version from a string.
     *
     * @param versionStr
     *            Possible values are "ssl3", "tls1", "tls10", "tls11" and
     *            "tls12". Any other value gives TLS_V1_2.
     * @return Version as one of SSL_V3_0, TLS_V1_0, TLS_V1_1, or TLS_V1_2.
     */
    public static int getVersionFromString(String versionStr)
    {
    	if(versionStr.equalsIgnoreCase("ssl3"))
    		return SSLVersion.SSL_V3_0;
    	else if(versionStr.equalsIgnoreCase("tls1") || versionStr.equalsIgnoreCase("tls10"))
    		return SSLVersion.TLS_V1_0;
    	else if(versionStr.equalsIgnoreCase("tls11"))
    		return SSLVersion.TLS_V1_1;
    	else if(versionStr.equalsIgnoreCase("tls12"))
    		return SSLVersion.TLS_V1_2;
    	else
    		return SSLVersion.TLS_V1_2;
    }

    /**
     * Return the version in human-readable form.
     *
     * @param version Integer constant representing the version.
     */
    public static String toString(
        int    version
        )
    {
        return SSLHandshake.getVersionString (version);
    }

  }

  public static final String AUTH_TLS = "TLS";
  public static final String AUTH_TLS_C = "TLS-C";
  public static final String AUTH_SSL = "SSL";

public static class ConfigFlags
{
  /**
   * Don't send the close_notify SSL alert on the control channel.
   */
  public static final int DISABLE_CONTROL_SSL_CLOSURE = 1;

  /**
   * Don't send the close_notify SSL alert on the data channel.
   */
  public static final int DISABLE_DATA_SSL_CLOSURE = 2;

  /**
   * Don't send the close_notify SSL alert on either the control or the
   * data channels.
   */
  public static final int DISABLE_SSL_CLOSURE = 3;

  /**
   * Don't wait for the server to acknowledge the close_notify SSL alert
   * on the control channel.
   */
  public static final int DISABLE_CONTROL_WAIT_ON_CLOSE = 4;

  /**
   * Don't wait for the server to acknowledge the close_notify SSL alert
   * on the data channel.
   */
  public static final int DISABLE_DATA_WAIT_ON_CLOSE = 8;

  /**
   * Don't wait for the server to acknowledge the close_notify SSL alert
   * on either the control or the data channels.
   */
  public static final int DISABLE_WAIT_ON_CLOSE = 12;

  /**
   * Don't send PBSZ and PROT P after AUTH, so that data channels start
   * in the clear.
   */
  public static final int START_WITH_CLEAR_DATA_CHANNELS = 16;

  /**
   * Perform "implicit" FTPS, where an SSL/TLS handshake is transmitted over
   * the control channel as soon as the socket connects. The default port
   * in this mode is 990.
   */
  public static final int IMPLICIT_FTPS = 32;

  /**
   * Allow the use of the BasicConstraints extension in non-CA certificates.
   */
  public static final int ALLOW_BASIC_CONSTRAINTS_IN_NON_CA = 64;

  /**
   * Disable the SSL session resumption.
   */
  public static final int DISABLE_SESSION_RESUMPTION = 128;
}

  private int configFlags = 0;
  private boolean implicitFtps = false;
  private static Logger logger = Logger.getLogger("SSLFTPClient");

  private SSLFTPValidator validator;

  private SSLFTPCertificateStore certificateStore;

  private RecursiveOperations recursiveOperations = new RecursiveOperations();

  private SSLContext sslContext;

  private boolean sslEnabled = true;

  private String securityMechanism = AUTH_TLS;

  public static final char PROT_CLEAR = 'C';
  public static final char PROT_PRIVATE = 'P';

  static
  {
        logger.info("edtFTPj - PRO version");
  }


  /**
   * Create a new SSLFTPClient connection. This is the default
   * constructor, and host-name and remote-port must be set prior to
   * connecting.
   *
   * @throws com.enterprisedt.net.ftp.FTPException Default configuration
   * could not be loaded.
   */
  public SSLFTPClient() throws FTPException
  {
      super();
      sslContext = new SSLContext();
      // port to default
      setRemotePort(-1);
      // set default validator and store
      setCustomValidator(new SSLFTPStandardValidator());
      setCertificateStore(new SSLFTPCertificateStore());
  }


  /**
   * Create a new SSLFTPClient connection.
   *
   * @param  remoteHost        The host-name of the remote host
   * @param configFlags  Flags to modify the control socket behaviour
   * as defined in the SSLFTPClient.ConfigFlags enum.
   * @throws UnknownHostException Cannot find the host
   */
  public SSLFTPClient(
      String remoteHost,
      int configFlags
      )
    throws UnknownHostException
  {
      this(remoteHost, -1, 60000, configFlags);
  }

  /**
   * Create a new SSLFTPClient connection.
   *
   * @param  remoteHost        The host-name of the remote host
   * @param  remotePort        The port number of the remote server
   * @param configFlags  Flags to modify the control socket behaviour
   * as defined in the SSLFTPClient.ConfigFlags enum.
   * @throws UnknownHostException Cannot find the host
   */
  public SSLFTPClient(
      String remoteHost,
      int remotePort,
      int configFlags
      )
    throws UnknownHostException
  {
      this(remoteHost, remotePort, 60000, configFlags);
  }

  /**
   * Create a new SSLFTPClient connection.
   *
   * @param  remoteHost        The host-name of the remote host
   * @param  remotePort        The port number of the remote server
   * @param  timeout           The connect timeout for this connection
   * @param configFlags  Flags to modify the control socket behaviour
   * as defined in the SSLFTPClient.ConfigFlags enum.
   * @throws UnknownHostException Cannot find the host
   */
  public SSLFTPClient(
      String remoteHost,
      int remotePort,
      int timeout,
      int configFlags
      )
    throws UnknownHostException
  {
      this(InetAddress.getByName(remoteHost), remotePort, timeout, configFlags);
  }

  /**
   * Create a new SSLFTPClient connection.
   *
   * @param  remoteAddr        The address of the remote host
   * @param configFlags  Flags to modify the control socket behaviour
   * as defined in the SSLFTPClient.ConfigFlags enum.
   */
  public SSLFTPClient(
      InetAddress remoteAddr,
      int configFlags
      )
  {
      this(remoteAddr, -1, 60000, configFlags);
  }

  /**
   * Create a new SSLFTPClient connection.
   *
   * @param  remoteAddr        The address of the remote host
   * @param  remotePort        The port number of the remote server
   * @param configFlags  Flags to modify the control socket behaviour
   * as defined in the SSLFTPClient.ConfigFlags enum.
   */
  public SSLFTPClient(
      InetAddress remoteAddr,
      int remotePort,
      int configFlags
      )
  {
      this(remoteAddr, remotePort, 60000, configFlags);
  }

  /**
   * Create a new SSLFTPClient connection.
   *
   * @param  remoteAddr        The address of the remote host
   * @param  remotePort        The port number of the remote server
   * @param  timeout           The connect timeout for this connection
   * @param configFlags  Flags to modify the control socket behaviour
   * as defined in the SSLFTPClient.ConfigFlags enum.
   */
  public SSLFTPClient(
      InetAddress remoteAddr,
      int remotePort,
      int timeout,
      int configFlags
      )
  {
      sslContext = new SSLContext();
      try {
        // set default validator and store
        setCustomValidator(new SSLFTPStandardValidator());
        setCertificateStore(new SSLFTPCertificateStore());
        // port
        setRemotePort(remotePort);
        // host
        setRemoteAddr(remoteAddr);
        // timeout
        setTimeout(timeout);
        // config flags
        setConfigFlags(configFlags);
      }
      catch (IOException ex)
      {
        String msg = ex.getMessage();
        logger.error(msg);
        throw new RuntimeException(msg);
      }
      catch (FTPException ex)
      {
        String msg = ex.getMessage();
        logger.error(msg);
        throw new RuntimeException(msg);
      }
  }


  /**
   * Set the certificate store to be used
   * @param store
   */
  private void setCertificateStore(SSLFTPCertificateStore store) {

    certificateStore = store;

    // use the certificates for PureTLS verification
    sslContext.setRootCertificates(certificateStore.getCertificateDERs());

    // react to changes in the store
    certificateStore.setListener(new SSLFTPCertificateStore.Listener() {
      public void storeChanged(SSLFTPCertificateStore store) {
        sslContext.setRootCertificates(store.getCertificateDERs());
      }
    });
  }

  /**
   * Modify the config flags as defined in the SSLFTPClient.ConfigFlags
   * enum. Use this method when you need to change the configuration flags
   * after the constructor has been called, but before the client is
   * connected with a call to connect().
   */
  public void setConfigFlags(
      int configFlags
      )
    throws FTPException
  {
      checkConnection(false);

      this.configFlags = configFlags;

      if ((this.configFlags & ConfigFlags.IMPLICIT_FTPS) != 0) {
        implicitFtps = true;
      }
  }


  /**
   * Get the config flags as defined in the SSLFTPClient.ConfigFlags
   * enum.
   */
  public int getConfigFlags()
  {
    return configFlags;
  }

  /**
   * Returns true if the connection is connected and the control socket is
   * secure.
   */
  public boolean isControlSecure()
  {
    return (control != null? control.isSecureMode() : false);
  }

  /**
   * Established a connection to a remote host.<p>
   *
   * @throws IOException
   * @throws FTPException
   * @throws SSLFTPCertificateException
   */
  @Override
  public void connect()
    throws IOException, FTPException, SSLFTPCertificateException
  {
      checkConnection(false);

      if (remoteHost == null) {
        throw new FTPException("No host-name has been set.  " +
                               "Please use setRemoteHost()");
      }

      // Set the default port when none is specified
      if (getRemotePort() < 0) {
          setRemotePort(! implicitFtps ? 21 : 990);
      }

      sslContext.getPolicy().handshakeOnConnect(implicitFtps);
      sslContext.getPolicy().waitOnClose(false);

      logger.debug("Created " + (implicitFtps ? "implicit" : "explicit") +
                   " FTPS client.");
      logger.debug("Min SSL/TLS version: " + SSLVersion.toString(getMinSSLVersion()));
      logger.debug("Max SSL/TLS version: " + SSLVersion.toString(getMaxSSLVersion()));

      // connect the socket - SSL handshake done later if AUTH is called
      logger.debug("Connecting to " + getRemoteHost() + ":" + getRemotePort());

      StreamSocket connectedSocket =
        StreamSocketFactory.getConnectedSocket(
            getRemoteHost(),
            controlPort,
            timeout,
            proxySettings);

      try {
        // ready the PureTLS socket
        SSLSocket socket = null;
        socket = new SSLSocket(sslContext, connectedSocket);

        // now the control socket
        initialize(new SSLFTPControlSocket(
            proxySettings,
            sslContext,
            socket,
            connectedSocket.getInetAddress(),
            getRemotePort(),
            getTimeout(),
            implicitFtps,
            configFlags,
            validator,
            controlEncoding,
            messageListener));
      }
      catch(SSLException ex) {

        logger.debug("Caught: " + ex.getClass().getName());
        // Propagate the error, rethrowing it and the inner
        // "causes" if they are CertificateVerifyExceptions
        Throwable throwable = ex;
        while (throwable != null) {
          if (throwable instanceof CertificateVerifyException) {
            logger.debug("Rethrowing as SSLFTPCertificateException");
            CertificateVerifyException cvEx =
              (CertificateVerifyException)throwable;
            throw new SSLFTPCertificateException(cvEx.getMessage(),
                              cvEx.getCertificates());
          }
          else if (throwable instanceof SSLException) {
            throwable = ((SSLException)throwable).getInnerThrowable();
            if (throwable != null) {
              logger.debug("Inner throwable = " + throwable.getClass().getName());
            }
          }
          else {
            // exit while
            break;
          }
        }
        logger.debug("Caught: " + ex.getClass().getName());
        throw ex;

      }
  }

  /**
   * Reconnect if necessary and restore working directory
   *
   * @param cwd current working directory to reset after reconnecting
   * @exception IOException
   * @exception FTPException
   */
  @Override
  protected void reconnect(String cwd)
    throws IOException, FTPException
  {
    try {
      quitImmediately();
    } catch (Exception e){}

    logger.info("Reconnecting");

    connect();
    if (!implicitFtps) {
       // secure the control channel again
       auth(securityMechanism);
    } 
    login(user, password);
    setType(transferType);

    chdir(cwd);
  }

  /**
   * Read a character from the input stream.
   *
   * @param in The stream to read the character from
   * @return the character read from the stream
   */
  @Override
  protected int readChar(LineNumberReader in)
    throws IOException
  {
    try
    {
      return in.read();
    }
    catch (SSLPrematureCloseException ex)
    {
      return -1;
    }
  }


  /**
   * Read a line from the input stream.
   *
   * @param in The stream to read the line character from
   * @return the line read from the stream
   */
  @Override
  protected String readLine(LineNumberReader in)
    throws IOException
  {
    try
    {
      return in.readLine();
    }
    catch (SSLPrematureCloseException ex)
    {
      return null;
    }
  }


  /**
   * Overrides parent so that we can correctly handle SSL socket
   * closures.
   *
   * @param in input stream to read from
   * @param chunk buffer into which to read
   * @param chunksize size of buffer
   *
   * @return number of bytes successfully read if socket hasn't terminated,
   *         -1 if it has
   */
  @Override
  public int readChunk(BufferedInputStream in, byte chunk[], int chunksize)
    throws IOException
  {
    try {
      return in.read(chunk, 0, chunksize);
    } catch (SSLPrematureCloseException ex) {
      return -1;
    }
  }


  /**
   * Returns the certificate chain obtained during the last connection
   * request.
   *
   * @return The certificate chain obtained during the last connection
   * request.
   */
  public Vector getCertificateChain()
  {
      return ((SSLFTPControlSocket) control).getCertificateChain();
  }

  /**
   * Returns whether the server's certificate will be verified.
   *
   * @return  <code>true</code> if peer verfication is enabled,
   *          <code>false</code> otherwise.
   */
  public boolean getValidateServer()
  {
      return ! sslContext.getPolicy().acceptUnverifiableCertificatesP();
  }

  /**
   * Enables/disables peer verification. If disabled, unverifiable
   * server certificates are accepted.
   *
   * @param  validate  Enable/disable flag
   */
  public void setValidateServer(
      boolean validate
      )
    throws FTPException
  {
      checkConnection(false);
      logger.debug("Turned server validation " + (validate ? "on" : "off"));
      sslContext.getPolicy().acceptUnverifiableCertificates(! validate);
  }

  /**
   * Allows the certificate validator, responsible for governing the
   * the acceptance of server certificates during SSL/TLS hand-shaking,
   * to be replaced. This allows full control of the acceptance or
   * rejection of server certificates.
   *
   * @param   newValidator    Validator to replace currently installed
   *                          validator
   */
  public void setCustomValidator(
      SSLFTPValidator newValidator
      )
    throws FTPException
  {
      checkConnection(false);
      logger.debug("Setting custom validator to " +
                   newValidator.getClass().getName());

      validator = newValidator;
      // make sure it has access to our store
      if (validator instanceof SSLFTPStandardValidator) {
        ((SSLFTPStandardValidator) validator).setCertificateStore(certificateStore);
      }

      SSLPeerCertVerifier verifier = new SSLPeerCertVerifier() {

        public boolean acceptPeerCertificate(
            Vector certChain,
            boolean recommendedAccept)
        {
          try {
            return validator.validateServerCertificate(recommendedAccept,
                                                       convertCertificates(certChain),
                                                       getRemoteHost());
          }
          catch (SSLFTPException ex) {
            logger.error("Error while verifying server certificate", ex);
            return false;
          }
        }
      };
      sslContext.setVerifier(verifier);
  }

  /**
   * Convert PureTLS certificates to our SSLFTPCertificate class
   * @param certChain
   * @return
   * @throws SSLFTPCertificateException
   */
  private Vector convertCertificates(Vector certChain)
    throws SSLFTPCertificateException
  {
    Vector certs = new Vector();
    for(int i = 0; i < certChain.size(); i++) {
      X509Cert cert = (X509Cert)certChain.elementAt(i);
      certs.add(new SSLFTPCertificate(cert));
    }
    return certs;
  }

  /**
   * Returns the enabled cipher suites.
   *
   * @return An array containing all enabled cipher suites.
   */
  public SSLFTPCipherSuite[] getEnabledCipherSuites()
  {
      int [] cipherSuiteCodes = sslContext.getPolicy().getCipherSuites();
      SSLFTPCipherSuite[] suites = new SSLFTPCipherSuite[cipherSuiteCodes.length];

      for(int i = 0; i < cipherSuiteCodes.length; i++) {
        suites[i] = SSLFTPCipherSuite.getCipherSuite(cipherSuiteCodes[i]);
      }
      return suites;
  }

  /**
   * Disables all enabled cipher suites.
   */
  public void disableAllCipherSuites()
    throws FTPException
  {
      checkConnection(false);
      logger.debug("Disabled all cipher-suites");
      sslContext.getPolicy().setCipherSuites(new int[0]);
  }

  /**
   * Enables the cipher suite supplied
   * @param cipherSuite
   * @throws FTPException
   */
  public void enableCipherSuite(
      SSLFTPCipherSuite cipherSuite
      )
    throws FTPException
  {
      checkConnection(false);

      // check not already enabled
      int [] enabledCiphers = sslContext.getPolicy().getCipherSuites();
      for(int i = 0; i < enabledCiphers.length; i++) {
        if (enabledCiphers[i] == cipherSuite.getCode()) {
          return;
        }
      }

      // add to list
      int [] newCiphers = new int[enabledCiphers.length + 1];
      for(int i = 0; i < enabledCiphers.length; i++) {
        newCiphers[i] = enabledCiphers[i];
      }
      newCiphers[enabledCiphers.length] = cipherSuite.getCode();
      sslContext.getPolicy().setCipherSuites(newCiphers);

      try {
        logger.debug("Enabled cipher-suite " + cipherSuite.getName());
      }
      catch (SSLException e) {
        SSLDebug.debug(16,
      "No such algorithm" + cipherSuite);
      }
  }

  /**
   * Enables the cipher suites supplied.
   *
   * @param  cipherSuites  Array of cipher suites
   */
  public void enableCipherSuites(
      SSLFTPCipherSuite[] cipherSuites
      )
    throws FTPException
  {
      checkConnection(false);

      // cipher suites currently enabled
      int [] enabledCiphers = sslContext.getPolicy().getCipherSuites();

      // first check which cipherSuites aren't already enabled
      List missingCipherSuites = new ArrayList();
      for(int i = 0; i < cipherSuites.length; i++) {
        boolean alreadyEnabled = false;
            // check if this one is already enabled
            for (int j = 0; j < enabledCiphers.length; j++) {
              if (enabledCiphers[j] == cipherSuites[i].getCode()) {
                alreadyEnabled = true;
                try {
                  logger.debug(cipherSuites[i].getName() + " already enabled");
                }
                catch (SSLException e) {
                  SSLDebug.debug(16,
                      "No such algorithm" + cipherSuites[i]);
                }
                break;
              }
            }
        if (!alreadyEnabled) {
          missingCipherSuites.add(cipherSuites[i]);
        }
      }

      // enabled only the missing ciphers
      if (missingCipherSuites.size() > 0) {
        int [] newCipherSuites = new int[enabledCiphers.length + missingCipherSuites.size()];

        for (int i = 0; i < enabledCiphers.length; i++) {
          newCipherSuites[i] = enabledCiphers[i];
        }

        for (int i = 0; i < missingCipherSuites.size(); i++) {
          SSLFTPCipherSuite cs = (SSLFTPCipherSuite) missingCipherSuites.get(i);
          newCipherSuites[enabledCiphers.length + i] = cs.getCode();
          try {
            logger.debug("Enabling " + cs.getName());
          }
          catch (SSLException e) {
            SSLDebug.debug(16,
                "No such algorithm" + cs);
          }
        }
        sslContext.getPolicy().setCipherSuites(newCipherSuites);
      }
  }

  /**
   * If set to <code>true</code>, SSL v3 is disabled. If set
   * to <code>false</code>, SSL v3 is enabled.
   *
   * @param  disable  Flag to disable/enable SSL v3
   */
  public void disableSSL3(boolean disable) {
    sslContext.getPolicy().disableSSL3(disable);
  }

  /**
   * Returns <code>true</code> if SSL v3 is disabled, otherwise
   * returns <code>false</code>
   *
   * @return  <code>true</code> if SSL v3 is disabled, else <code>false</code>
   */
  public boolean isSSL3Disabled() {
    return sslContext.getPolicy().isSSL3Disabled();
  }

  /**
   * Set the max SSL/TLS version supported/offered by this client.
   *
   * @param maxVersion may be one of SSL_V3_0,
   *  TLS_V1_0, TLS_V1_1, or TLS_V1_2.
   * @throws SSLFTPException the version is invalid
   */
  public void setMaxSSLVersion(int maxVersion)
    throws SSLFTPException {

    switch (maxVersion) {

      case SSLVersion.SSL_V3_0:
      case SSLVersion.TLS_V1_0:
      case SSLVersion.TLS_V1_1:
      case SSLVersion.TLS_V1_2:
        break;

      default:
        throw new SSLFTPException("Invalid SSL version supplied");
    }
    sslContext.getPolicy().setMaxSSLVersion(maxVersion);
  }

  /**
   * Get the maximum SSL/TLS version supported/offered by this client.
   *
   * @return int the version
   */
  public int getMaxSSLVersion()
  {
      return sslContext.getPolicy().getMaxSSLVersion();
  }

  /**
   * Set the min SSL/TLS version supported/offered by this client.
   *
   * @param minVersion may be one of SSL_V3_0,
   *  TLS_V1_0, TLS_V1_1, or TLS_V1_2.
   * @throws SSLFTPException the version is invalid
   */
  public void setMinSSLVersion(int minVersion)
    throws SSLFTPException {

    switch (minVersion) {

      case SSLVersion.SSL_V3_0:
      case SSLVersion.TLS_V1_0:
      case SSLVersion.TLS_V1_1:
      case SSLVersion.TLS_V1_2:
        break;

      default:
        throw new SSLFTPException("Invalid SSL version supplied");
    }
    sslContext.getPolicy().setMinSSLVersion(minVersion);
  }

  /**
   * Get the minimum SSL/TLS version supported/offered by this client.
   *
   * @return int the version
   */
  public int getMinSSLVersion()
  {
      return sslContext.getPolicy().getMinSSLVersion();
  }

  /**
   * Loads the client key and client certificate from the input-stream.
   * Must be called before connecting.
   *
   * @param  inputStream  InputStream to read key and certificate from
   * @param  password  Password for client certificate and key
   *
   * @throws  FileNotFoundException  Key and/or certificate file(s) not found
   * @throws  IOException            Something went wrong with the I/O
   * @throws  FTPException        Key and/or certificate could not be processed
   */
  public void loadClientKeyFile(
      InputStream inputStream,
      String password)
      throws FileNotFoundException, IOException, FTPException
  {
      checkConnection(false);
      sslContext.loadEAYKeyFile(inputStream, password);
      logger.debug("Loaded client key from input-stream.");
  }

  /**
   * Loads the client key and client certificate from a file.
   * Must be called before connecting.
   *
   * @param  path      Path to the key and certificate file
   * @param  password  Password for client certificate and key
   */
  public void loadClientKeyFile(
      String path, 
      String password)
      throws FileNotFoundException, IOException, FTPException 
  {
      checkConnection(false);
      sslContext.loadEAYKeyFile(path, password);
      logger.debug("Loaded client key file " + path);
  }  
  
  /**
   * Loads the client key and client certificate from the input-stream.
   * Must be called before connecting. The processing is the same as
   * for <code>loadClientKeyFile()</code>.
   *
   * @param  inputStream  InputStream to read key and certificate from
   * @param  password  Password for client certificate and key
   *
   * @throws  FileNotFoundException  Key and/or certificate file(s) not found
   * @throws  IOException            Something went wrong with the I/O
   * @throws  FTPException        Key and/or certificate could not be processed
   */
  public void loadClientCertificate 
    (InputStream inputStream, String password)
    throws FileNotFoundException, IOException, FTPException
  {
      checkConnection(false);
      sslContext.loadEAYKeyFile(inputStream, password);
      logger.debug("Loaded client key from input-stream.");
  }
  
  /**
   * Loads the client key and client certificate from a file into memory.
   * Must be called before connecting.
   *
   * @param  path          Path to the file containing client key and certificate
   * @param  password      Password for client certificate
   *
   * @throws  FileNotFoundException  Key and/or certificate file(s) not found
   * @throws  IOException            Something went wrong with the I/O
   * @throws  FTPException        Key and/or certificate could not be processed
   */
  public void loadClientCertificate(
      String path,
      String password)
      throws FileNotFoundException, IOException, FTPException 
  {
      checkConnection(false);
      sslContext.loadEAYKeyFile(path, password);
      logger.debug("Loaded client key file " + path);
  } 
  
  /**
   * Allows you to set the java.security.cert.Certificate object used by
   * the client for authentication.
   * 
   * @param certificate Certificate to use for authentication.
   * @param privateKey Private key corresponding to the certificate.
   * @throws SSLFTPCertificateException
   */
  public void setClientCertificate(Certificate certificate, 
                                   PrivateKey privateKey) 
  	throws SSLFTPCertificateException
  {
    setClientCertificate(new Certificate[] {certificate}, privateKey);
  }

  /**
   * Allows you to set an array of java.security.cert.Certificate objects used by
   * the client for authentication.
   * 
   * @param certificates Certificate to use for authentication.
   * @param privateKey Private key corresponding to certificates[0].
   * @throws SSLFTPCertificateException
   */
  public void setClientCertificate(Certificate[] certificates, 
                                   PrivateKey privateKey) 
  	throws SSLFTPCertificateException
  {
    try {
      if (certificates == null)
        throw new NullPointerException("Certificate argument is null");
      if (privateKey == null)
        throw new NullPointerException("Private key argument is null");

      sslContext.setClientCertPrivKey(certificates, privateKey);
    }
    catch (Exception e) {
      throw new SSLFTPCertificateException(e.getMessage());
    }
  }

  /**
   * Loads trusted CA certificates from an InputStream into the root
   * certificate store. Must be called before connecting.
   * <p>
   * This method can be called multiple time to load certificates
   * from multiple sources.
   *
   * @param  stream               Stream to load the certificates from
   * @throws  FileNotFoundException  Certificate file(s) not found
   * @throws  IOException            Something went wrong with the I/O
   * @throws  FTPException        Certificates could not be processed
   */
  public void loadRootCertificates(
      InputStream stream
      )
      throws FileNotFoundException, IOException, FTPException
  {
      checkConnection(false);
      certificateStore.importPEMFile(stream);
      logger.debug("Loaded root certificates from InputStream");
  }

  /**
   * Loads trusted CA certificates from a file into the root
   * certificate store. Must be called before connecting.
   * <p>
   * This method can be called multiple time to load certificates
   * from multiple file sources.
   *
   * @param  path               Path to input file
   * @throws  IOException            Something went wrong with the I/O
   * @throws  FTPException        Certificates could not be processed
   */
  public void loadRootCertificates(
      String path
      )
      throws IOException, FTPException
  {
      checkConnection(false);
      certificateStore.importPEMFile(path);
      logger.debug("Loaded root certificates from " + path);
  }


  /**
   * Returns the set of trusted root CA certificates (used to validate certificates
   * of other parties).
   *
   * @return the root certificate store
   */
  public SSLFTPCertificateStore getRootCertificateStore() {
    return certificateStore;
  }


  /**
   * Set the root certificate store
   * @param store
   */
  public void setRootCertificateStore(SSLFTPCertificateStore store) {
    setCertificateStore(store);
  }

  /**
   *  Sends AUTH and performs the SSL handshake on the control socket.
   *  If the server key cannot be verified the supplied custom validator
   *  is called.
   *
   * @param securityMechanism may be SSLFTPClient.AUTH_TLS_C, SSLFTPClient.AUTH_TLS or SSLFTPClient.AUTH_SSL
   * @throws   FTPException
   * @throws IOException 
   * @throws SSLFTPCertificateException 
   */
  public void auth(String securityMechanism) 
    throws IOException, FTPException
  {
      checkConnection(true);

      this.securityMechanism = securityMechanism;

      try {
        // Get out if implicit SSL is etablished
        // during connection setup.
        if (implicitFtps) {
            throw new SSLFTPException("The AUTH command cannot be used with " +
                                        "implicit FTPS.");
        }

        // AUTH command valid ?
        if ((!securityMechanism.equals(AUTH_TLS)) &&
            (!securityMechanism.equals(AUTH_TLS_C)) &&
            (!securityMechanism.equals(AUTH_SSL))) {

          throw new FTPException("Only TLS, TLS-C, and SSL are valid " +
                                  "arguments for the AUTH command.");
        }
        else
        {
          // issue AUTH command
          lastReply = control.sendCommand("AUTH " + securityMechanism);

          // Accept 234, 334 or 200
          String[] expectedCodes = {"234", "334", "200"};

          try
          {
            lastValidReply = control.validateReply(lastReply, expectedCodes);
          }
          catch (FTPException e)
          {
            // maybe server does not support requested mechanism.
            // try other mechanism before giving up
            String alternateMech = AUTH_SSL;
            if (securityMechanism.equals(AUTH_SSL))
            {
              alternateMech = AUTH_TLS;
            }

            logger.debug("AUTH "+securityMechanism+" failed."+
              " Trying "+alternateMech+" ("+e.getMessage()+")");

            // issue AUTH command
            lastReply = control.sendCommand("AUTH " + alternateMech);
            lastValidReply = control.validateReply(lastReply, expectedCodes);
          }

          // do SSL handshake on control channel
          ((SSLFTPControlSocket) control).performSSLHandshake();

          // For Explicit FTPS, set default protection
          // level to Private (requires sending PBSZ).
          if ((configFlags & ConfigFlags.START_WITH_CLEAR_DATA_CHANNELS) == 0)
          {
            pbsz(0);
            prot(PROT_PRIVATE);
          }
        }
      }
      catch (SSLFTPCertificateException ex) {
        try {
          logger.debug("Forcing disconnect");
          quitImmediately();
        } catch (Throwable t) {
          logger.debug("Expected error during disconnect: " + t.getMessage());
        }

        throw ex;
      }
}
 
/**
 * Sends a CCC (Clear Command Channel) command to the server.
 */
  public void ccc() throws FTPException, IOException {
    checkConnection(true);

    SSLFTPControlSocket sslControl = (SSLFTPControlSocket)control;
    if (!sslControl.isSSLActive())
    {
      throw new FTPException("Must issue \"AUTH\" command before " +
                             "issuing \"CCC\" command.");
    }
    if (implicitFtps)
    {
      logger.warn("\"CCC\" should only be used with explicit FTPS.");
    }

    // issue CCC command
    lastReply = control.sendCommand("CCC");

    String[] expectedCodes = {"200"};
    lastValidReply = control.validateReply(lastReply, expectedCodes);

    sslControl.shutdownSSL();
  }

  /**
   * For implicit FTPS only: sends PBSZ 0 and then PROT with the given
   * protection level.
   * 
   * @param securityMechanism PROT_CLEAR or PROT_PRIVATE
   */
  public void auth(char securityMechanism) 
  throws IOException, FTPException {
    checkConnection(true);

    // Get out if implicit FTPS is not active

    if (implicitFtps) {
      pbsz(0);
      prot(securityMechanism);
    }
    else {
      throw new SSLFTPException("This version of auth() can be used with " +
        "implicit FTPS only.");
    }
  }

  /**
   * 
   * @param dataMechanism PROT_CLEAR or PROT_PRIVATE
   * @throws IOException 
   * @throws SSLFTPException 
   * @throws FTPException 
   */
  public void prot(char dataMechanism) 
    throws IOException, FTPException {
    checkConnection(true);

    SSLFTPControlSocket sslControl = (SSLFTPControlSocket)control;
    if (!sslControl.isSSLActive())
    {
      throw new FTPException("Must issue \"AUTH\" command or use " +
                             "implicit SSL before issuing \"PROT\" command.");
    }

    switch (dataMechanism)
    // PROT <dataMechanism>
    {
      case PROT_CLEAR:
      case PROT_PRIVATE:
        // issue PROT command
        lastReply = control.sendCommand("PROT " + dataMechanism);

        String[] expectedCodes = {"200"};
        lastValidReply = control.validateReply(lastReply, expectedCodes);

        sslControl.setDataChannelPrivate(dataMechanism == PROT_PRIVATE);
        break;

      default:
          throw new FTPException("Only 'C' and 'P' are valid arguments " +
                                 "for the PROT command.");
    }
  }

  /**
   * Sends PBSZ; only a buffer size of 0 is accepted.
   * @param bufferSize
   * @throws IOException
   * @throws SSLFTPException
   * @throws FTPException
   */
  public void pbsz(int bufferSize) throws IOException, FTPException {
    checkConnection(true);

    SSLFTPControlSocket sslControl = (SSLFTPControlSocket)control;
    if (!sslControl.isSSLActive()) {
      throw new FTPException("Must issue \"AUTH\" command or use " +
                             "implicit SSL before issuing \"PBSZ\" command.");
    }

    if (bufferSize == 0) {
      // issue PBSZ command
      lastReply = control.sendCommand("PBSZ " + bufferSize);

      String[] expectedCodes = {"200","235"};
      lastValidReply = control.validateReply(lastReply, expectedCodes);
    }
    else {
      throw new FTPException("The buffer-size defined by the PBSZ command " +
                             "must be 0.");
    }
  }

  /**
   * Connect to the server, try to do a handshake, and return the server's
   * certificate, then disconnect
   *
   * @param  hostName
   * @return null if validation succeeded, otherwise the last certificate of the rejected chain
   * @throws FTPException
   * @throws IOException
   */
  public static SSLFTPCertificate getServerCertificate(String hostName)
  throws FTPException, IOException {
    return getServerCertificate(hostName, 21);
  }

  /**
   * Connect to the server, try to do an explicit FTPS handshake, and return the server's
   * certificate, then disconnect.
   *
   * @param  hostName
   * @param  port
   * @return null if validation succeeded, otherwise the last certificate of the rejected chain
   * @throws FTPException
   * @throws IOException
   */
  public static SSLFTPCertificate getServerCertificate(String hostName, int port)
          throws FTPException, IOException {
    return getServerCertificate(hostName, port, false);
  }

  /**
   * Connect to the server, try to do a handshake, and return the server's
   * certificate if validation fails, then disconnect
   *
   * @param  hostName
   * @param  port
   * @param  implicit: true = implicit handshake, false = explicit handshake
   * @return null if validation succeeded, otherwise the last certificate of the rejected chain
   * @throws FTPException
   * @throws IOException
   */
  public static SSLFTPCertificate getServerCertificate(String hostName, int port, boolean implicit)
          throws FTPException, IOException {
    SSLFTPClient client = null;
    try {
      // use automatic settings. we rely on validation failing
      client = new SSLFTPClient();
      client.setRemoteHost(hostName);
      client.setRemotePort(port);
      client.setValidateServer(true);
      client.setImplicitFTPS(implicit);

      // connect to get certificate
      client.connect();

      // connect using TLS
      client.auth(AUTH_TLS);
      client.quit();

      return null;
    }
    catch (SSLFTPCertificateException ex) {
      Vector certChain = ex.getCertificates();

      if (certChain != null) {
        if (certChain.size() > 0) {
          return (SSLFTPCertificate) certChain.lastElement();
        }
        else {
          return null;
        }
      }
      else {
        return null;
      }
    }
    finally {
        try {client.quitImmediately();} catch (Throwable t) {}
    }
  }

  /**
   * Connect to the server, send AUTH and return the first accepted
   * security mechanism, SSLFTPClient.AUTH_TLS or SSLFTPClient.AUTH_SSL.
   *
   * TLS is preferred to SSL.
   *
   * @param  hostName
   * @return the accepted mechanism, or null if none was accepted
   * @throws FTPException
   * @throws IOException
   */
  public static String getServerSecurityMechanism(String hostName)
          throws FTPException, IOException
  {
    return getServerSecurityMechanism(hostName, 21);
  }

  /**
   * Connect to the server, send AUTH and return the first accepted
   * security mechanism, SSLFTPClient.AUTH_TLS or SSLFTPClient.AUTH_SSL.
   *
   * TLS is preferred to SSL.
   *
   * @param  hostName
   * @return the accepted mechanism, or null if none was accepted
   * @throws FTPException
   * @throws IOException
   */
  public static String getServerSecurityMechanism(String hostName, int port)
          throws FTPException, IOException
  {
    SSLFTPClient client = new SSLFTPClient();
    client.setRemoteHost(hostName);
    client.setRemotePort(port);

    client.connect();

    String[] securityMechs = {AUTH_TLS, AUTH_SSL};

    for (int i = 0; i < securityMechs.length; i++) {
      FTPReply lastReply = client.control.sendCommand("AUTH " + securityMechs[i]);

      // Accept 234, 334 or 200
      if (lastReply.getReplyCode().equals("234") ||
            lastReply.getReplyCode().equals("334") ||
            lastReply.getReplyCode().equals("200")) {
        client.control.logout();
        return securityMechs[i];
      }
    }

    client.control.logout();
    return null;
  }

  /**
   * Is the client using Implicit FTPS ?
   */
  public boolean isImplicitFTPS()
  {
    return implicitFtps;
  }

  /**
   * Select Implicit FTPS.
   * This flag is associated with the connect() method.
   */
  public void setImplicitFTPS(boolean implicitFTPS)
  {
    this.implicitFtps = implicitFTPS;
  }

  /**
   * Returns a string containing relevant FTP client information.
   */
  @Override
  public String toString()
  {
    StringBuffer buf = new StringBuffer("[");
    buf.append("FTPS").append(",").
        append(this.remoteHost).append(",").
        append(this.controlPort).append(",").
        append(this.getId()).append("]");

    return buf.toString();
  }
}
