/*
 * Exposes FileMaker-callable functions, marked with FMFunction, that connect to an FTP, SFTP or
 * FTPS server, a Dropbox account or an S3 bucket, then list, transfer, rename and delete remote
 * files, plus a few local-file helpers. Each connect function builds an FTPInterface
 * implementation and stores it in the single model field. The file and directory functions first
 * call _checkModel and then delegate to that shared model, so a connect call must come before them
 * and a later connect replaces the earlier connection. The transferType and showProgress fields
 * carry settings across calls. Most functions reset lastReplyCode to -1 on entry and, when an
 * FTPException escapes, copy its reply code there before rethrowing, for FTPeek_LastErrorCode to
 * report.
 */
package com.nortetix.ftpeek;

import com.dropbox.core.DbxException;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.pro.ProFTPClient;
import com.enterprisedt.net.ftp.ssh.SSHFTPClient;
import com.enterprisedt.net.ftp.ssl.SSLFTPClient;
import com.enterprisedt.util.debug.Level;
import com.enterprisedt.util.license.License;
import com.nortetix.core.FeedbackException;
import com.nortetix.fm.FMFileUtils;
import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.FMFunction;
import com.nortetix.fmkit.GuiMode;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.QuadChar;
import com.nortetix.fmkit.RegisterablePlugin;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMNumber;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMTextReader;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.fmkit.types.InputStreamInfo;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.shared.CaseInsensitiveMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.JFileChooser;

import org.jetbrains.annotations.NotNull;

public class FTPeekPlugin extends RegisterablePlugin {

    /**
     * Shared by all instances; messages are written at INFO, FINE, WARNING and CONFIG levels
     * depending on the call.
     */
    private static final Logger log = Logger.getLogger(FTPeekPlugin.class.getName());

    private String AccessToken = "";
    /**
     * Null until a connect function assigns it. The FTP, SFTP, FTPS and S3 connect functions
     * assign it before calling connect, so a failed attempt still replaces the previous model; the
     * Dropbox one assigns it only after connect returns. Nothing here sets it back to null, so
     * after FTPeek_Disconnect it still holds the disconnected model.
     */
    private FTPInterface model;
    /**
     * Starts from canShowProgress() in init. FTPeek_SetShowProgress can clear it at any time, but
     * can set it only when canShowProgress() allows it. When true, the transfer functions pass
     * true to the model, and several also ask the host for its progress window first.
     */
    private boolean showProgress;
    /**
     * Formats modification dates for FTPeek_GetFileInfo as month/day/year followed by 24-hour time
     * with seconds.
     */
    private java.text.SimpleDateFormat simpleDateFormat = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    /**
     * Explicit transfer mode set by FTPeek_SetTransferType. Null means each transfer chooses for
     * itself: BINARY, except that the two field functions switch to ASCII when their encoding
     * argument is exactly "ASCII". Connecting and disconnecting never reset it.
     */
    private FTPTransferType transferType;
    /**
     * -1 marks "no reply code", which FTPeek_LastErrorCode turns into empty text. Apart from the
     * -1 resets, it is only ever set from a caught FTPException, so errors of any other type leave
     * it at -1.
     */
    private int lastReplyCode = -1;
    /**
     * Holds the stream built over the field text during FTPeek_UploadFileFromField; that call
     * opens and closes it, and the reference stays on the instance afterwards.
     */
    private InputStream textStream;
    static {
        // Runs once, when the class is initialised, so the client library's licence details are in
        // place before any connect function creates a ProFTPClient, SSHFTPClient or SSLFTPClient.
        License.setLicenseDetails("ExampleLicensee", "LICENSE-KEY-PLACEHOLDER");
    }

    /**
     * Decides from the host application type whether progress UI may be shown. Types 3, 4, 5, 7
     * and 8 give false, and every other value gives true. It is read once in init and again
     * whenever progress is switched back on.
     */
    private boolean canShowProgress()
    {
        Short appType = this.getApplicationType();
        return !((appType.shortValue() == 3) || (appType.shortValue() == 7) ||
                (appType.shortValue() == 4) || (appType.shortValue() == 8) || (appType.shortValue() == 5));
    }

    @Override
    public void init(boolean isFirstInstance) {
        // super.init runs before canShowProgress, so the base class finishes its own start-up
        // before the application type is read. The result is cached in showProgress and logged.
        super.init(isFirstInstance);
        showProgress = canShowProgress();
        log.info("Can Show Progress: " + showProgress);
    }

    @Override
    public QuadChar getShortId()
    {
        // Four-character identifier of the plugin; a new QuadChar is built on every call.
        return new QuadChar("F3TP");
    }


    @Override
    public String getName() {
        return "360Works FTPeek";
    }

    @Override
    public String getHelpText()
    {
        return "File Transfer Protocol (FTP) plugin. Also supports secure connections with SFTP and FTPS.";
    }

    @FMFunction(
        prototype = "",
        description = "Returns the version of the FTPeek Plugin installed",
        typeAheadText = "ftpv",
        resultName = "Plugin Version",
        showInCalcs = true
    )
    public FMType FTPeek_Version() {
        // Delegates to the base-class default, as the register, license-info, last-error and
        // error-capture functions below also do.
        return defaultVersion();
    }

    /**
     * Returns the same parameter text as the prototype in FTPeek_Register's annotation; unlike the
     * functions around it, it has no FMFunction annotation.
     */
    public String FTPeek_RegisterPrototype()
    {
        return "licenseKey ; registeredTo";
    }

    @FMFunction(
        prototype = "licenseKey ; registeredTo",
        timeoutSeconds = 30,
        typeAheadText = "ftpr",
        description = "Register the FTPeek Plugin",
        resultName = "Registered"
    )
    public void FTPeek_Register(String licenseKey, String registeredTo)
        throws InvalidLicenseException
    {
        // Both values go to the base class unchanged. A rejected key surfaces as
        // InvalidLicenseException, and the annotation gives the call a 30-second timeout.
        defaultRegister(licenseKey, registeredTo);
    }

    @FMFunction(
        prototype = "",
        resultName = "License Info",
        description = "Returns license information about the plugin",
        typeAheadText = "ftpli"
    )
    public FMType FTPeek_LicenseInfo()
    {
        return defaultLicenseInfo();
    }

    @FMFunction(
        prototype = "",
        showInCalcs = true,
        description = "Get the last error message from the plugin",
        resultName = "Error",
        typeAheadText = "ftple"
    )
    public FMType FTPeek_LastError()
    {
        return defaultLastError();
    }

    @FMFunction(
        prototype = "errorCapture",
        description = "Toggles error dialogs on or off",
        resultName = "Error Capture"
    )
    public void FTPeek_SetErrorCapture(boolean errorCapture)
    {
        super.defaultSetErrorCapture(errorCapture);
    }

    @FMFunction(
        prototype = "",
        description = "Returns the FTP reply code from the most recent FTP command that resulted in error",
        resultName = "Error Code"
    )
    public FMType FTPeek_LastErrorCode()
    {
        // Reports the code captured by the last failing call: -1 gives empty text, and any other
        // value gives its decimal form, e.g. 530 gives "530". Because most functions reset the
        // code on entry, a later successful call clears it again.
        return new FMText(getContext(), lastReplyCode == -1 ? "" : String.valueOf(lastReplyCode));
    }

    @FMFunction(
        prototype = "Host ; Username ; Password { ; ActiveMode ; Encoding ; LoggingLevel ; Timeout ; ... }",
        typeAheadText = "ftpcftp",
        description = "Connect to an FTP Server"
    )
    public void FTPeek_ConnectFTP(String host,
                                  String username,
                                  String password,
                                  String[] args)
        throws IOException, FTPException, FeedbackException
    {
        try
        {
            // Cleared first, so a call that fails before reaching the server, such as one with a
            // host rejected by validateHost, reports no stale code from an earlier call.
            lastReplyCode = -1;

            // Host checks run before any model is built, so a bad host never replaces the current
            // connection.
            validateHost(host);
            CaseInsensitiveMap<String> properties = PluginUtils.convertKeyValuesToCaseInsensitiveMap(args, true);

            // parse FTP-specific arguments
            boolean activeMode = false;
            // A null encoding keeps the model's own encoding, a null level means logging OFF, and
            // the timeout starts at 25 seconds.
            String encoding = null;
            String timeout = "25";
            String level = null;

            // Each option is resolved on its own. A named entry wins; otherwise the fixed slot is
            // used, but only when that slot exists, is non-null and holds no '=', so a named entry
            // sitting in that slot is not misread. The slots are ActiveMode, Encoding,
            // LoggingLevel, Timeout. E.g. args {"true", "timeout=60"}: active mode comes from slot
            // 0, slot 1 is skipped because it contains '=', and the timeout of 60 comes from the
            // named entry.
            if (args != null)
            {
                // named parameters take precedence, otherwise fall back to
                // positional parameters
                if (properties.get("activemode") != null)
                {
                    String activeStr = properties.get("activemode");
                    activeMode = PluginUtils.booleanForString(activeStr, false);
                }
                else if (args.length > 0 && args[0] != null && args[0].indexOf('=') == -1)
                {
                    activeMode = PluginUtils.booleanForString(args[0]);
                }

                if (properties.get("encoding") != null)
                {
                    encoding = properties.get("encoding");
                }
                else if (args.length > 1 && args[1] != null && args[1].indexOf('=') == -1)
                {
                    encoding = args[1];
                }

                if (properties.get("LoggingLevel") != null)
                {
                    level = properties.get("LoggingLevel");
                }
                else if (args.length > 2 && args[2] != null && args[2].indexOf('=') == -1)
                {
                    level = args[2];
                }

                if (properties.get("timeout") != null)
                {
                    timeout = properties.get("timeout");
                }
                else if (args.length > 3 && args[3] != null && args[3].indexOf('=') == -1)
                {
                    timeout = args[3];
                }
            }

            // Plain FTP uses ProFTPClient. With no LoggingLevel, logging is OFF; any given level
            // name is handed to Level.getLevel as it stands.
            GenericFTPModel genericModel = new GenericFTPModel(new ProFTPClient(), level != null ? Level.getLevel(level) : Level.OFF);
            genericModel.setConnectMode(activeMode);
            // An empty encoding is treated like none.
            if (encoding != null && encoding.length() > 0)
            {
                genericModel.setEncoding(encoding);
            }
            try
            {
                if (timeout != null && timeout.length() > 0)
                {
                    // Seconds from the caller become milliseconds: "25" gives 25000. Values above
                    // 2147483 overflow int in the multiplication, and zero or negative values
                    // reach setTimeout as they are.
                    int millis = Integer.parseInt(timeout);
                    genericModel.setTimeout(millis * 1000); // timeout is given in seconds, set in milliseconds
                }
            }
            catch (NumberFormatException e)
            {
                // Any non-integer text, such as "2.5" or "30s", becomes a FeedbackException before
                // connect is attempted.
                throw new FeedbackException("Timeout must be an integer", e);
            }
            // Assigned before connect, so a failed connection still leaves this new, unconnected
            // model in place of any previous one.
            model = genericModel;
            try
            {
                model.connect(host, username, password);
            }
            catch (UnknownHostException e)
            {
                // Rethrown with a message that names the host and likely causes; the original
                // exception is not attached as a cause.
                throw new UnknownHostException("Could not resolve the hostname " + host
                                                + ". This could be caused by an incorrect name,"
                                                + " a DNS server failure, or your network being disconnected.");
            }
        }
        catch (FTPException e)
        {
            // Records the server reply code for FTPeek_LastErrorCode and rethrows the same
            // exception; exceptions of other types pass through without touching the code.
            lastReplyCode = e.getReplyCode();
            throw e;
        }
    }

    /**
     * Accepts a non-empty host without a scheme, optionally followed by ':' and a positive integer
     * port. Everything after the first ':' must parse, so "ftp.example.com:21" passes, while
     * "ftp.example.com:0", "host:" and "host:abc" all fail with "Invalid port number". The
     * NumberFormatException and the zero-or-negative IllegalArgumentException are both
     * RuntimeExceptions, so one catch turns both into a FeedbackException.
     */
    private void validateHost(String host)
        throws FeedbackException
    {
        if (host == null || host.length() == 0)
        {
            throw new FeedbackException("You must specify a valid host");
        }

        if (host.contains("://"))
        {
            throw new FeedbackException("FTP host should be the address of the server followed by an optional port number");
        }

        int i = host.indexOf(':');
        if (i != -1)
        {
            String portNumber = host.substring(i + 1);
            try
            {
                int port = Integer.parseInt(portNumber);
                if (port <= 0)
                    throw new IllegalArgumentException("Port number must be greater than zero");
            }
            catch (RuntimeException e)
            {
                throw new FeedbackException("Invalid port number: " + portNumber);
            }
        }
    }

    // HostPublicKey Function

    @FMFunction(
        prototype = "host",
        typeAheadText = "ftpgpk",
        description = "Gets an SFTP server's public key",
        resultName = "Public Key"
    )
    public FMText FTPeek_GetPublicKey(String host)
        throws IOException, FTPException
    {
        try
        {
            //reset last reply code
            lastReplyCode = -1;

            // A separate SSH model with logging off is built only to fetch the key. It is never
            // stored in model, so the current connection is untouched. The returned text is what
            // FTPeek_ConnectSFTP takes as its hostPublicKey argument.
            String key = new GenericFTPModel(new SSHFTPClient(), Level.OFF).getHostKey(host);
            return new FMText(getContext(), key);
        }
        catch (FTPException e)
        {
            lastReplyCode = e.getReplyCode();
            throw e;
        }
    }
    
// Generate Dropbox access token FMP function
    @FMFunction(
            minimumVersion = "3.0",
            prototype = "code",
            typeAheadText = "ftpcd",
            description = "Generates a Dropbox access token",
            resultName = "Access Token"
    )
    public FMText FTPeek_GetAccessTokenDropbox(String authCode) throws DbxException{
        // Exchanges the authorisation code for a token through a static DropboxModel call, without
        // changing the connection or any field. A DbxException passes straight through, and
        // lastReplyCode is not touched.
        return new FMText(getContext(), DropboxModel.generateAccessToken(authCode));
    }

// Generate Dropbox auth URL FMP function
    @FMFunction(
            minimumVersion = "3.0",
            typeAheadText = "ftpcd",
            description = "Generates a Dropbox authorization URL",
            resultName = "Authorization URL"
    )
    public FMText FTPeek_GetAuthUrlDropbox(){
        // Static and independent of any connection, so it can be called before connecting.
        return new FMText(getContext(), DropboxModel.generateAuthUrl());
    }

    // Connect Dropbox FTPeekPlugin function
    @FMFunction(
            minimumVersion = "3.0",
            prototype = "accessToken",
            typeAheadText = "ftpcd",
            description = "Connects to a Dropbox account"
    )
    public void FTPeek_ConnectDropbox(String accessToken)
            throws DbxException
    {
        // The local variable shadows the field, and the field is set only after connect returns. A
        // failed Dropbox connect therefore keeps the previous model, unlike the FTP-family connect
        // functions.
        DropboxModel model = new DropboxModel();
        model.connect(accessToken);
        this.model = model;
    }

// Connect SFTP function
    @FMFunction(
        prototype = "host ; hostPublicKey ; username ; password { ; LoggingLevel=true ; PublicKeyAuth=1 ; PrivateKeyPath=path/to/key ; ChallengePassword=password ; ... } ",
        typeAheadText = "ftpcsftp",
        description = "Connects to an SFTP Server"
    )
    public void FTPeek_ConnectSFTP(String host,
                                   String publicKey,
                                   String username,
                                   String password,
                                   String... args)
        throws IOException, FTPException, FeedbackException
    {
        try
        {
            //reset last reply code
            lastReplyCode = -1;

            // Host validation and option parsing run before the key checks, so a bad host is
            // reported first.
            validateHost(host);
            CaseInsensitiveMap<String> properties = PluginUtils.convertKeyValuesToCaseInsensitiveMap(args, true);

            // The key checks throw IllegalArgumentException rather than FTPException, so
            // lastReplyCode stays -1. The literal "ERROR" is rejected explicitly; an empty string
            // is not caught here.
            if (publicKey == null)
            {
                throw new IllegalArgumentException("Public key must not be empty, use FTPeek_GetPublicKey() function.");
            }

            if (publicKey.equals("ERROR"))
            {
                throw new IllegalArgumentException("Public key: " + publicKey + " is not a valid key, make sure FTPeek_GetPublicKey() function is not returning ERROR");
            }

            // get logging level for SFTP model
            String level = properties.get("LoggingLevel".toLowerCase());
            // SSHFTPClient carries the SFTP session. The logging level comes from the lower-cased
            // "loggingLevel" key and is OFF when absent.
            GenericFTPModel genericModel = new GenericFTPModel(new SSHFTPClient(),
                                                               level != null ? Level.getLevel(level) : Level.OFF);
            // The host and its expected key are given to the model before connect is called.
            genericModel.setKnownHost(host, publicKey);
            // Stored before the auth options are applied; the cast below relies on this field
            // holding the GenericFTPModel just created. Public-key settings are applied only when
            // PublicKeyAuth is the exact text "1"; "true" or "yes" skip them, and PrivateKeyPath
            // is then ignored.
            model = genericModel;
            //check if publickeyauth is set to "1"
            if ("1".equals(properties.get("PublicKeyAuth".toLowerCase())))
            {
                //get PrivateKeyPath property for setting private key path to class field
                String path = properties.get("PrivateKeyPath".toLowerCase());
                // With PublicKeyAuth=1 the key path is mandatory; an empty string is not rejected
                // here.
                if (path == null)
                {
                    throw new FeedbackException("PrivateKeyPath parameter must not be empty when using PublicKeyAuth=1 parameter.");
                }
                GenericFTPModel model = (GenericFTPModel) this.model;
                model.setPrivateKeyPath(path);
                //get ChallengePassword property for setting passphrase for private key authentication
                String challengePassword = properties.get("ChallengePassword".toLowerCase());
                // Without ChallengePassword, no passphrase is set on the model.
                if (challengePassword != null)
                {
                    model.setChallengePassword(challengePassword);
                }

            }
            // The username and password are passed even when key auth is configured.
            model.connect(host, username, password);
        }
        catch (FTPException e)
        {
            lastReplyCode = e.getReplyCode();
            throw e;
        }
    }

    // Connect FTPS Function
    @FMFunction(
        prototype = "host ; username ; password { ; ActiveMode=false ; Encoding=utf-8 ; LoggingLevel=OFF ; Timeout=60 ; ValidateServerCertificate=1 ; ImplicitFTPS=0 ; StartWithClearDataChannels=0 ; DisableDataSslClosure=0 ; DisableControlWaitOnClose=0 ; DisableSslClosure=0 ; ... } ",
        typeAheadText = "ftpcftps",
        description = "Connects to an FTPS Server"
    )
    public void FTPeek_ConnectFTPS(String host,
                                   String username,
                                   String password,
                                   String[] args)
        throws IOException, FTPException, FeedbackException
    {

        try
        {
            //reset last reply code
            lastReplyCode = -1;

            validateHost(host);
            CaseInsensitiveMap<String> properties = PluginUtils.convertKeyValuesToCaseInsensitiveMap(args, true);

            // Options are read only by name here; there are no positional slots as in
            // FTPeek_ConnectFTP.
            String level = properties.get("LoggingLevel".toLowerCase());
            GenericFTPModel genericModel = new GenericFTPModel(new SSLFTPClient(), level != null ? Level.getLevel(level) : Level.OFF);

            // Each closure or wait option, when true, passes its own numeric flag to
            // setConfigFlag. They are independent, so any combination may be set, and absent or
            // false options set nothing.
            boolean disableDataSslClosure = PluginUtils.booleanForString(properties.get("DisableDataSslClosure".toLowerCase()), false);
            if (disableDataSslClosure)
            {
                genericModel.setConfigFlag(2);
            }

            boolean disableSslClosure = PluginUtils.booleanForString(properties.get("DisableSslClosure".toLowerCase()), false);
            if (disableSslClosure)
            {
                genericModel.setConfigFlag(3);
            }
            boolean disableControlWaitClose = PluginUtils.booleanForString(properties.get("DisableControlWaitOnClose".toLowerCase()), false);
            if (disableControlWaitClose)
            {
                genericModel.setConfigFlag(4);
            }
            // Validation defaults to on. Only an explicit false turns on forced trust and turns
            // validation off; true or absent leaves the model's certificate settings untouched.
            boolean validateCert = PluginUtils.booleanForString(properties.get("ValidateServerCertificate".toLowerCase()), true);
            if (!validateCert)
            {
                genericModel.setForceTrust(true);

                genericModel.setValidateServerCert(validateCert);
            }
            // Implicit FTPS, and clear data channels below, are only ever switched on here, never
            // explicitly off, so the model's defaults apply otherwise.
            boolean implicitFTPS = PluginUtils.booleanForString(properties.get("ImplicitFTPS".toLowerCase()), false);

            if (implicitFTPS)
            {
                genericModel.setImplicitFTPS(implicitFTPS);
            }
            // Unlike the options above, connect mode is always set, with false when absent.
            boolean activeMode = PluginUtils.booleanForString(properties.get("activemode"), false);

            genericModel.setConnectMode(activeMode);

            String encoding = properties.get("encoding");
            if (encoding != null && encoding.length() > 0)
            {
                genericModel.setEncoding(encoding);
            }

            boolean clearDataChannels = PluginUtils.booleanForString(properties.get("StartWithClearDataChannels".toLowerCase()), false);
            if (clearDataChannels)
            {
                genericModel.setStartWithClearDataChannels(clearDataChannels);
            }
            // As with plain FTP, the model is stored before connect, so a failed connect still
            // replaces the previous one.
            model = genericModel;

            model.connect(host, username, password);
        }
        catch (FTPException e)
        {
            lastReplyCode = e.getReplyCode();
            throw e;
        }
    }

    @FMFunction(
            prototype = "regionAndBucket; accessKey; secretKey",
            typeAheadText = "ftpcs3",
            description = "Connect to an S3 Bucket"
    )
    public void FTPeek_ConnectS3(@NotNull final String regionAndBucket,
                                 @NotNull final String accessKey,
                                 @NotNull final String secretKey)
            throws FTPException, IOException {

        // The region-and-bucket text goes into the host slot of connect, and the keys go into the
        // username and password slots. The model is replaced before connecting, and lastReplyCode
        // is not reset on entry.
        this.model = new S3Interface();
        try {
            model.connect(regionAndBucket, accessKey, secretKey);
        } catch (FTPException e) {
            lastReplyCode = e.getReplyCode();
            throw e;
        }
    }

    /**
     * Null or empty gives the default. Otherwise only "1" or a case-insensitive "true" gives true,
     * so "yes" or "0" give false. E.g. ("", true) gives true, and ("TRUE", false) gives true.
     */
    boolean stringToBoolean(String str, boolean defaultValue)
    {
        if (str == null || str.length() == 0)
            return defaultValue;
        return "1".equals(str) || Boolean.valueOf(str);
    }
// Get File List function
    @FMFunction(
        prototype = "{ remoteDir }",
        typeAheadText = "ftpgfl",
        description = "Returns a list of files in a directory as a return-separated list",
        resultName = "File List"
    )
    public FMText FTPeek_GetFileList(String remoteDir)
        throws IOException, FTPException
    {
        try
        {
            //reset last reply code
            lastReplyCode = -1;

            // Throws before the model is touched when no connect function has run.
            _checkModel();
            String[] fileList;
            // A null or empty directory uses the model's no-argument listing; anything else is
            // passed as given.
            if (remoteDir == null || remoteDir.length() == 0)
            {
                fileList = model.getFileList();
            }
            else
            {
                fileList = model.getFileList(remoteDir);
            }

            // Entries are joined with carriage returns, with none after the last: {"a.txt", "b"}
            // gives "a.txt\rb", and an empty array gives empty text.
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < fileList.length; i++)
            {
                if (i > 0)
                {
                    list.append("\r");
                }
                list.append(fileList[i]);
            }
            return new FMText(getContext(), list.toString());
        }
        catch (FTPException e)
        {
            lastReplyCode = e.getReplyCode();
            throw e;
        }
    }

    // SetShowProgress function
    @FMFunction(
        prototype = "showProgressFlag",
        typeAheadText = "ftpssp",
        description = "Configures whether to show progress bars on upload/download"
    )
    public void FTPeek_SetShowProgress(String showProgressFlag)
    {
        // A false flag always turns progress off. A true flag turns it on only if it is currently
        // off and canShowProgress() allows it, so on a host type that cannot show progress the
        // call has no effect.
        boolean showProgressBoolean = PluginUtils.booleanForString(showProgressFlag);
        if (!showProgressBoolean)
        {
            showProgress = false;
        }
        else if (!showProgress && canShowProgress() && showProgressBoolean)
        {
            showProgress = true;
        }
    }

    // ChooseFile function
    @FMFunction(
        prototype = "{ initialPath ; fileType ; title }",
        typeAheadText = "ftpcf",
        description = "Pops up a file chooser dialog and returns the path of the chosen file",
        resultName = "File Path",
        gui = GuiMode.Swing
    )
    public FMText FTPeek_ChooseFile(String initialPath,
                                    String fileType,
                                    String title)
        throws FeedbackException
    {

        Properties properties = new Properties();
        PluginUtils.clearZeroLengthStrings(properties);

        // 0 = files only, 1 = directories only, 2 = files and directories
        int fileTypeInt;
        // Maps fileType to a selection mode. Null, empty, or text starting with "file" with none
        // of '+', '&', " and " or "all" means files. '+', '&' or " and " after the first
        // character, or "all" anywhere, means files and directories. Text starting with "dir" or
        // "folder" means directories. Matching is case-sensitive, so "Files" fails every test and
        // throws. E.g. "files" gives 0, "files + directories" gives 2, and "folders" gives 1.
        if (fileType == null || fileType.length() == 0
            || fileType.startsWith("file") && fileType.indexOf('+') < 0 && fileType.indexOf('&') < 0
               && fileType.indexOf(" and ") < 0 && !fileType.contains("all"))
        {
            fileTypeInt = 0;
            // A default title is supplied only for null; an empty title is kept as it is.
            if (title == null)
            {
                title = "Select File";
            }
        }
        else if (fileType.indexOf('+') > 0 || fileType.indexOf('&') > 0
                 || fileType.indexOf(" and ") > 0 || fileType.contains("all"))
        {
            fileTypeInt = 2;
            if (title == null)
            {
                title = "Select Files";
            }
        }
        else if (fileType.startsWith("dir") || fileType.startsWith("folder"))
        {
            fileTypeInt = 1;
            if (title == null)
            {
                title = "Select Directory";
            }
        }
        else
        {
            throw new IllegalArgumentException("fileType must be one of \"files\", \"directories\", or \"files + directories\"");
        }

        // The initial path is converted from FileMaker path form to a File. FileChooserOptions
        // then supplies the mode, title and starting directory to the chooser.
        FileChooserOptions options = new FileChooserOptions(PluginUtils.fileForFMPath(initialPath), fileTypeInt,
                                                            title);

        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(options.getFileSelectionMode());
        chooser.setDialogTitle(options.getTitle());
        chooser.setCurrentDirectory(options.getInitialDir());

        // Blocks on a modal open dialog parented to the plugin frame. Any result other than
        // approve, including cancel or an error, ends in the FeedbackException below.
        int returnVal = chooser.showOpenDialog(this.getFrame());
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File file = chooser.getSelectedFile();
            System.out.println(file.getAbsolutePath());
            if (file == null)
            {
                return null;
            }
            // The chosen file is returned in FileMaker's path form rather than as a native path.
            return new FMText(getContext(), FMFileUtils.convertToFileMaker(file));
        }

        throw new FeedbackException("User cancelled File Chooser");
    }

// Download File function
    @FMFunction(
        prototype = "remoteSourcePath ; localDestPath { ; newLocalFileName }",
        gui = GuiMode.Swing,
        typeAheadText = "ftpdf",
        description = "Downloads a file to the specified directory and optionally renames the file"
    )
    public void FTPeek_DownloadFile(String remoteSourcePath,
                                    String localDestPath,
                                    String newLocalFileName)
        throws IOException, FTPException, java.text.ParseException, FeedbackException
    {
        try
        {
            //reset last reply code
            lastReplyCode = -1;

            _checkModel();
            // Both paths are required; newLocalFileName is optional.
            if (remoteSourcePath == null)
            {
                throw new FeedbackException("You must supply a remote source path to download.");
            }
            if (localDestPath == null)
            {
                throw new FeedbackException("You must supply a local path for where to store the downloaded file.");
            }
            else if (!localDestPath.endsWith(File.separator))
            {
                // A separator is appended so the file name can simply be concatenated; with '/' as
                // separator, "/tmp/out" becomes "/tmp/out/".
                localDestPath = localDestPath + File.separator;
            }
            FTPTransferType tType;
            // With no explicit transfer type, downloads use BINARY.
            if (transferType == null)
            {
                tType = FTPTransferType.BINARY;
            }
            else
            {
                tType = transferType;
            }
            String fileName;
            if (newLocalFileName == null)
            {
                // Without a new name, the local name is the part after the last '/':
                // "/pub/data/report.csv" gives "report.csv", and a path with no '/' is used whole.
                // A trailing '/' is rejected because it would yield an empty name.
                if (remoteSourcePath.endsWith("/"))
                {
                    throw new IllegalArgumentException("remoteSourcePath is referencing a folder not a file.");
                }

                fileName = remoteSourcePath.substring(remoteSourcePath.lastIndexOf("/") + 1);
            }
            else
            {
                fileName = newLocalFileName;
            }

            // The combined FileMaker-style path is converted to a File, and checkWrite runs on it
            // before the stream is opened and the transfer begins.
            File destFile = PluginUtils.fileForFMPath(localDestPath + fileName);
            PluginUtils.checkWrite(destFile);
            // Opening the stream creates or truncates the destination, so if the download then
            // fails, a partial or empty file remains on disk.
            FileOutputStream outStream = new FileOutputStream(destFile);
            try
            {
                model.downloadFile(outStream, remoteSourcePath, tType, showProgress);
            }
            finally
            {
                // Closed in finally, so the file handle is released even when the transfer throws.
                outStream.close();
            }
        }
        catch (FTPException e)
        {
            lastReplyCode = e.getReplyCode();
            throw e;
        }
    }

// Download file to field
    @FMFunction(
        prototype = "remoteSourcePath { ; encoding }",
        gui = GuiMode.Swing,
        typeAheadText = "ftpdftf",
        description = "Downloads a file and returns file's data as text",
        resultName = "File Text"
    )
    public FMType FTPeek_DownloadFileToField(String remoteSourcePath, String encoding)
        throws IOException, FTPException, FeedbackException,
               java.text.ParseException
    {
        try
        {
            //reset last reply code
            lastReplyCode = -1;

            _checkModel();
            if (remoteSourcePath == null)
            {
                throw new FeedbackException("You must supply a remote source path to download.");
            }
            FTPTransferType tType;
            // ASCII mode is chosen only when no explicit type is set and the encoding is exactly
            // "ASCII"; that same value then also serves as the charset for decoding.
            if (transferType == null)
            {
                tType = FTPTransferType.BINARY;
                if (encoding != null)
                {
                    if (encoding.equals("ASCII"))
                    {
                        tType = FTPTransferType.ASCII;
                    }
                }
            }
            else
            {
                tType = transferType;
            }

            // The whole file is held in memory before it is decoded.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try
            {
                if (showProgress)
                {
                    // When progress is on, the host is asked for its progress window before the
                    // transfer starts.
                    getContext().callback(CodeToParent.showFauxWindow, null, null);
                }
                model.downloadFile(out, remoteSourcePath, tType, showProgress);
            }
            finally
            {
                out.close();
            }

            try
            {
                // Without an encoding, the bytes are decoded with the platform default charset, so
                // the result can differ between machines. An unknown charset name becomes a
                // FeedbackException.
                String s = encoding == null ? new String(out.toByteArray()) : new String(out.toByteArray(), encoding);
                // Line breaks are converted to FileMaker form before the text is returned.
                return new FMText(getContext(), PluginUtils.convertLineBreaksToFileMaker(s));
            }
            catch (UnsupportedEncodingException e)
            {
                throw new FeedbackException("Invalid encoding: " + encoding);
            }
        }
        catch (FTPException e)
        {
            lastReplyCode = e.getReplyCode();
            throw e;
        }
    }

    /*
     * With FileMaker API version 55 or later the data is streamed straight
     * into the container. Otherwise the file is downloaded to a temporary
     * file first, which is then loaded as the container's data.
     */
    @FMFunction(
        prototype = "remoteSourcePath",
        gui = GuiMode.Swing,
        typeAheadText = "ftpdftc",
        description = "Downloads a file and returns file's data into a container field",
        resultName = "Container"
    )
    public FMType FTPeek_DownloadFileToContainer(String remoteSourcePath)
        throws IOException, FTPException, java.text.ParseException,
               FeedbackException
    {
        try
        {
            //reset last reply code
            lastReplyCode = -1;

            _checkModel();
            if (remoteSourcePath == null)
            {
                throw new FeedbackException("You must supply a remote source path to download.");
            }
            FTPTransferType tType;
            if (transferType == null)
            {
                tType = FTPTransferType.BINARY;
            }
            else
            {
                tType = transferType;
            }

            // Paths.get parses the remote path with the local file system's rules only to take its
            // last element, e.g. "/pub/img/logo.png" gives "logo.png", which names the container
            // data.
            Path sourcePath = Paths.get(remoteSourcePath);
            String fileName = sourcePath.getFileName().toString();
            if (getContext().getFileMakerAPIVersion() >= 55)
            {
                // try-with-resources closes the container stream only after getFmBinary has been
                // evaluated for the return value.
                try (FMBinary.FMBinaryOutputStream containerOutputStream = new FMBinary.FMBinaryOutputStream(getContext(), fileName, null))
                {
                    if (showProgress)
                    {
                        getContext().callback(CodeToParent.showFauxWindow, null, null);
                    }
                    model.downloadFile(containerOutputStream, remoteSourcePath, tType, showProgress);
                    return containerOutputStream.getFmBinary();
                }
            }

            // The suffix keeps the dot: "logo.png" gives ".png". A name without a dot gives null,
            // for which createTempFile uses ".tmp".
            String fileSuffix = null;
            int dotMark = fileName.lastIndexOf('.');
            if (dotMark != -1)
            {
                fileSuffix = fileName.substring(dotMark);
            }
            // createTempFile reserves a unique file in the temp directory. The move then renames
            // it to the remote file name in that same directory, replacing any file already there,
            // so the file passed to fmBinaryForFile carries the remote name.
            File tempFile = File.createTempFile("FTPeek_download-", fileSuffix);
            java.nio.file.Path destPath = Files.move(Paths.get(tempFile.getAbsolutePath()), Paths.get(tempFile.getParent(), fileName), StandardCopyOption.REPLACE_EXISTING);
            File destFile = destPath.toFile();
            try
            {
                try (OutputStream out = new FileOutputStream(destFile))
                {
                    // The download writes into the renamed file and flushes it before the
                    // container value is built from it.
                    model.downloadFile(out, remoteSourcePath, tType, showProgress);
                    out.flush();
                    return FMBinary.fmBinaryForFile(destFile, getContext());
                }
            }
            finally
            {
                // Both deletes run whether or not the download succeeds. After the move the
                // original temp path no longer exists, so its delete just returns false.
                tempFile.delete();
                destFile.delete();
            }
        }
        catch (FTPException e)
        {
            lastReplyCode = e.getReplyCode();
            throw e;
        }
    }

    @FMFunction(
        prototype = "remoteDestPath ; localSourcePath",
        gui = GuiMode.Swing,
        typeAheadText = "ftpuf",
        description = "Uploads a file to the remote server"
    )
    public void FTPeek_UploadFile(String remoteDestPath,
                                  String localSourcePath)
        throws FTPException, IOException, FeedbackException
    {
        try
        {
            _checkModel();
            if (localSourcePath == null)
            {
                // The local source is mandatory; a missing remote path is filled in below. Uploads
                // also default to BINARY.
                throw new IllegalArgumentException("localSourcePath is empty, this parameter must be specified for upload");
            }
            FTPTransferType tType;
            if (transferType == null)
            {
                tType = FTPTransferType.BINARY;
            }
            else
            {
                tType = transferType;
            }

            // The string is resolved to a stream with a name, a length and a backing file. Only a
            // backing regular file is accepted: no file gives an FTPException, and a directory
            // gives a FeedbackException.
            InputStreamInfo streamInfo = PluginUtils.getInputStreamInfoForString(localSourcePath);
            File streamInfoFile = streamInfo.getFile();
            if (streamInfoFile == null)
            {
                throw new FTPException("No file could be found at " + localSourcePath);
            }

            if (streamInfoFile.isDirectory())
            {
                throw new FeedbackException("folder uploads not supported");
            }

            // A null or empty destination uses the local file name as the remote path. A trailing
            // '/' appends that name, so "in/" with "a.pdf" gives "in/a.pdf".
            if (remoteDestPath == null || remoteDestPath.equals(""))
            {
                remoteDestPath = streamInfo.getName();
            }
            if (remoteDestPath.endsWith("/"))
                remoteDestPath += streamInfo.getName();
            try
            {
                if (showProgress)
                {
                    getContext().callback(CodeToParent.showFauxWindow, null, null);
                }
                // The known length is passed with the stream, so the model has the size up front.
                model.uploadFile(remoteDestPath, streamInfo.getStream(),
                                 streamInfo.getLength(), tType,
                                 showProgress);
            }
            finally
            {
                // The source stream is closed in finally, even when the upload throws.
                streamInfo.getStream().close();
            }
        }
        catch (FTPException e)
        {
            lastReplyCode = e.getReplyCode();
            throw e;
        }
    }

    @FMFunction(
        prototype = "remoteDestPath ; textFieldToUpload { ; encoding }",
        gui = GuiMode.Swing,
        typeAheadText = "ftpufff",
        description = "Uploads data from a non-container field as a file to the remote server"
    )
    public void FTPeek_UploadFileFromField(String remoteDestPath,
                                           FMTextReader textFieldToUpload,
                                           String encoding)
        throws IOException, FTPException, FeedbackException
    {
        try
        {
            //reset last reply code
            lastReplyCode = -1;

            _checkModel();
            // A null destination starts from the current remote directory; by the check below, a
            // directory ending in '/' then receives Untitled.txt.
            if (remoteDestPath == null)
            {
                remoteDestPath = model.getCurrentDir();
            }

            if (textFieldToUpload == null)
            {
                throw new IllegalArgumentException("field to upload must not be empty.");
            }

            if (model == null)
            {
                throw new IllegalStateException("Connect to the server before calling ftp function.");
            }
            // folderPath is everything up to and including the last '/', or empty if there is
            // none. When it equals the whole path, meaning the path is empty or ends in '/',
            // Untitled.txt is appended: "" gives "Untitled.txt", "out/" gives "out/Untitled.txt",
            // and "out/a.txt" is left alone.
            String folderPath = remoteDestPath.contains("/") ? remoteDestPath.substring(0, remoteDestPath.lastIndexOf("/") + 1) : "";

            if (folderPath.equals(remoteDestPath))
            {
                remoteDestPath += "Untitled.txt";
            }

            FTPTransferType tType;
            // Same rule as the field download: ASCII only for an encoding of exactly "ASCII" with
            // no explicit type. The encoding also names the charset used to turn the text into
            // bytes.
            if (transferType == null)
            {
                tType = FTPTransferType.BINARY;
                if (encoding != null)
                {
                    if (encoding.equals("ASCII"))
                    {
                        tType = FTPTransferType.ASCII;
                    }
                }
            }
            else
            {
                tType = transferType;
            }

            try
            {
                if (encoding != null)
                {
                    // The field's characters are encoded with the given charset, or with the
                    // stream's default when none is given.
                    textStream = new ReaderInputStream(textFieldToUpload, encoding);
                }
                else
                {
                    textStream = new ReaderInputStream(textFieldToUpload);
                }
                log.fine("Uploading text data from field.");
                if (showProgress)
                {
                    getContext().callback(CodeToParent.showFauxWindow, null, null);
                }
                // Buffering all the encoded text lets uploadFile receive an exact size together
                // with an in-memory stream.
                byte[] bytes = textStream.readAllBytes(); // the byte length, not the char count
                model.uploadFile(remoteDestPath, new java.io.ByteArrayInputStream(bytes), bytes.length, tType, showProgress);
            }
            catch (UnsupportedEncodingException e)
            {
                // An unknown charset name, whether raised while building or reading the stream,
                // becomes a FeedbackException.
                throw new FeedbackException("Invalid encoding: " + encoding);
            }
            finally
            {
                // Closed in finally whenever the field holds a stream.
                if (textStream != null)
                {
                    textStream.close();
                }
            }
        }
        catch (FTPException e)
        {
            lastReplyCode = e.getReplyCode();
            throw e;
        }
    }

    @FMFunction(
        prototype = "remoteDestPath ; containerToUpload",
        gui = GuiMode.Swing,
        typeAheadText = "ftpuffc",
        description = "Uploads container data as a file to the remote server"
    )
    public void FTPeek_UploadFileFromContainer(String remoteDestPath,
                                               FMData containerToUpload)
        throws IOException, FTPException, FeedbackException
    {
        try
        {
            lastReplyCode = -1;
            _checkModel();
            FTPTransferType tType;
            if (transferType == null)
            {
                tType = FTPTransferType.BINARY;
            }
            else
            {
                tType = transferType;
            }

            // A null or empty container is rejected before any stream is opened.
            if (containerToUpload == null || containerToUpload.isEmpty(getContext()))
            {
                throw new FeedbackException("Container to upload must not be empty.");
            }

            InputStreamInfo streamInfo;
            try
            {
                // Read failures are rewrapped as FeedbackException, with the original as cause.
                streamInfo = PluginUtils.getInputStreamInfo(containerToUpload, getContext());
            }
            catch (IOException e)
            {
                throw new FeedbackException("Could not read container data", e);
            }

            String fileName = streamInfo.getName();
            log.info("Uploading file with name: " + fileName);

            // A null destination uses the container's stored file name, and a trailing '/' appends
            // it, so "in/" with "scan.pdf" gives "in/scan.pdf". Unlike FTPeek_UploadFile, an empty
            // string is passed on unchanged.
            if (remoteDestPath == null)
            {
                remoteDestPath = fileName;
            }
            else if (remoteDestPath.endsWith("/"))
            {
                remoteDestPath = remoteDestPath + fileName;
            }

            try
            {
                if (showProgress)
                {
                    getContext().callback(CodeToParent.showFauxWindow, null, null);
                }
                model.uploadFile(remoteDestPath, streamInfo.getStream(),
                                 streamInfo.getLength(), tType, showProgress);
            }
            finally
            {
                // Closed in finally, whether or not the upload succeeds.
                streamInfo.getStream().close();
            }
        }
        catch (FTPException e)
        {
            lastReplyCode = e.getReplyCode();
            throw e;
        }
    }

    @FMFunction(
        prototype = "from ; to",
        typeAheadText = "ftpr",
        description = "Renames a file on the remote server"
    )
    public void FTPeek_Rename(String from, String to)
        throws FTPException, IOException
    {
        try
        {
            //reset last reply code
            lastReplyCode = -1;

            _checkModel();
            // Both names are passed to the model as given.
            model.rename(from, to);
        }
        catch (FTPException e)
        {
            lastReplyCode = e.getReplyCode();
            throw e;
        }
    }

    @FMFunction(
        prototype = "",
        typeAheadText = "ftpgcd",
        description = "Returns path of current working directory on the server",
        resultName = "Current Directory"
    )
    public FMType FTPeek_GetCurrentDir()
        throws FTPException, IOException
    {
        try
        {
            //reset last reply code
            lastReplyCode = -1;

            _checkModel();
            // Returns the path text the model reports, unchanged.
            return new FMText(getContext(), model.getCurrentDir());
        }
        catch (FTPException e)
        {
            lastReplyCode = e.getReplyCode();
            throw e;
        }
    }

    @FMFunction(
        prototype = "remoteDir",
        typeAheadText = "ftpcd",
        description = "Changes the working directory to a specified directory"
    )
    public void FTPeek_ChangeDir(String remoteDir)
        throws FTPException, IOException
    {
        //reset last reply code
        try
        {
            lastReplyCode = -1;

            // Like the other remote calls, it needs a prior connect and records the reply code of
            // a failing command.
            _checkModel();
            model.changeDir(remoteDir);
        }
        catch (FTPException e)
        {
            lastReplyCode = e.getReplyCode();
            throw e;
        }
    }

    @FMFunction(
        prototype = "",
        typeAheadText = "ftpcdu",
        description = "Changes the working directory to the parent of the current directory"
    )
    public void FTPeek_ChangeDirUp()
        throws FTPException, IOException
    {
        try
        {
            //reset last reply code
            lastReplyCode = -1;

            _checkModel();
            // Delegates to the model, with the same reply-code handling as the other directory
            // calls.
            model.changeDirUp();
        }
        catch (FTPException e)
        {
            lastReplyCode = e.getReplyCode();
            throw e;
        }
    }

    @FMFunction(
        prototype = "",
        typeAheadText = "ftpcdr",
        description = "Changes the working directory to the root directory of the server"
    )
    public void FTPeek_ChangeDirRoot()
        throws FTPException, IOException
    {
        //reset last reply code
        try
        {
            lastReplyCode = -1;

            _checkModel();
            model.changeDirRoot();
        }
        catch (FTPException e)
        {
            lastReplyCode = e.getReplyCode();
            throw e;
        }
    }

    @FMFunction(
        prototype = "localFile",
        typeAheadText = "ftpdl",
        description = "Deletes the specified local file"
    )
    public void FTPeek_DeleteLocal(String localFile)
        throws IOException
    {
        // Works on the local disk only and needs no connection. The FileMaker-style path is
        // converted first. A directory with any entry is refused with IllegalStateException, an
        // empty directory or a file is deleted, and a path that does not exist is silently
        // ignored.
        File file = PluginUtils.fileForFMPath(localFile);
        if (file.isDirectory())
        {
            File[] files = file.listFiles();
            if (files.length > 0)
            {
                throw new IllegalStateException(
                    "cannot remove non-empty directory");
            }
        }
        if (file.exists())
        {
            // A false result from delete becomes an IOException naming the absolute path.
            if (!file.delete())
            {
                throw new IOException("Could not delete file '"
                                      + file.getAbsolutePath() + "'");
            }
        }
    }

    @FMFunction(
        prototype = "remoteFile { ; wildcardFlag }",
        typeAheadText = "ftpdf",
        description = "Deletes the specified remote file"
    )
    public void FTPeek_DeleteFile(String remoteFile, String useWildcards)
        throws FTPException, IOException, java.text.ParseException
    {
        try
        {//reset last reply code
            lastReplyCode = -1;

            _checkModel();
            boolean wild = false;
            // Wildcards are enabled only by the exact text "wildcards=true", in any case; "true"
            // or "1" alone leave them off.
            if (useWildcards != null && useWildcards.toLowerCase().equals("wildcards=true"))
            {
                wild = true;
            }

            model.deleteFile(remoteFile, wild);
        }
        catch (FTPException e)
        {
            lastReplyCode = e.getReplyCode();
            throw e;
        }
    }

// Delete Directory FM Function
    @FMFunction(
        prototype = "remoteDir { ; recursiveFlag }",
        typeAheadText = "ftpdd",
        description = "Deletes the specified empty remote directory"
    )
    public void FTPeek_DeleteDir(String remoteDir, String recursiveFlag)
        throws FTPException, IOException, java.text.ParseException
    {
        try
        {
            //reset last reply code
            lastReplyCode = -1;

            _checkModel();
            boolean recursive = false;
            // Recursive deletion needs the exact text "recursive=true", in any case; anything
            // else, including null, deletes only the named directory.
            if (recursiveFlag != null && recursiveFlag.toLowerCase().equals("recursive=true"))
            {
                recursive = true;
            }
            model.deleteDir(remoteDir, recursive);
        }
        catch (FTPException e)
        {
            lastReplyCode = e.getReplyCode();
            throw e;
        }
    }

    @FMFunction(
        prototype = "remoteDir",
        typeAheadText = "ftpmd",
        description = "Creates a remote directory or directory path"
    )
    public void FTPeek_MakeDir(String remoteDir)
        throws FTPException, IOException
    {
        try
        {
            //reset last reply code
            lastReplyCode = -1;

            _checkModel();
            // The path is handed to the model as given.
            model.makeDir(remoteDir);
        }
        catch (FTPException e)
        {
            lastReplyCode = e.getReplyCode();
            throw e;
        }

    }

    @FMFunction(
        prototype = "",
        typeAheadText = "ftpic",
        description = "Returns connection status",
        resultName = "Connected"
    )
    public FMType FTPeek_IsConnected()
    {
        // Returns 0 without a model instead of throwing, so it can be called before any connect;
        // otherwise it returns the model's own status.
        if (model == null)
        {
            log.log(java.util.logging.Level.WARNING, "model object is null, call connect method to initiate model object.");
            return new FMNumber(0);
        }
        else
        {
            return new FMNumber(model.isConnected());
        }
    }

    @FMFunction(
        prototype = "remotePath; infoType",
        typeAheadText = "ftpgfi",
        description = "Gets information about the selected file",
        resultName = "File Info"
    )
    public FMType FTPeek_GetFileInfo(String remotePath, String infoType)
        throws FTPException, IOException
    {
        try
        {
            //reset last reply code
            lastReplyCode = -1;

            // The connection check comes first, so even a null path fails when nothing is
            // connected. With a connection, a null path returns empty text without contacting the
            // server.
            _checkModel();
            if (remotePath == null)
            {
                return new FMText(getContext(), "");
            }

            // infoType is matched case-insensitively. "size" returns a number, and "moddate"
            // returns formatted text, or the result of bestTypeForJavaObject for null when the
            // model has no date. Anything else, including null, throws IllegalArgumentException.
            if ("size".equalsIgnoreCase(infoType))
            {
                return new FMNumber(model.getSize(remotePath));
            }
            else if ("moddate".equalsIgnoreCase(infoType))
            {
                Date modDate = model.getModDate(remotePath);
                if (modDate == null)
                {
                    return FMType.bestTypeForJavaObject(getContext(), null);
                }
                else
                {
                    return new FMText(getContext(), simpleDateFormat.format(modDate));
                }
            }

            throw new IllegalArgumentException("Unsupported info parameter");
        }
        catch (FTPException e)
        {
            lastReplyCode = e.getReplyCode();
            throw e;
        }
    }

    // Run ScanLocalDirectory FM Function
    @FMFunction(
        prototype = "localPath ; isPathFromFileMaker { ; recursive=true }",
        typeAheadText = "ftpsld",
        description = "Scans a local directory and returns a return-separated list of files in the directory",
        resultName = "File List"
    )
    public FMType FTPeek_ScanLocalDirectory(String localPath, boolean isPathFromFileMaker, String[] args)
        throws FileNotFoundException, FeedbackException
    {
        if (localPath == null)
        {
            throw new FeedbackException("localPath is required.");
        }

        boolean stripSlash = true;

        // FileMaker paths are adjusted. On a Mac, "/Volumes" is prefixed, so "/Disk/Users/a"
        // becomes "/Volumes/Disk/Users/a". Elsewhere, a four-character path such as "/C:/"
        // switches off the double-backslash stripping below.
        if (isPathFromFileMaker)
        {

            if (PluginUtils.isMac())
            {
                localPath = "/Volumes" + localPath;
            }
            else
            {
                if (localPath.length() == "/C:/".length())
                {
                    stripSlash = false;
                }
            }

        }
        // Leading backslashes are removed. When stripSlash is true and the path starts with two
        // backslashes, both go, so \\server\share becomes server\share. Otherwise one goes if the
        // path starts with a single backslash.
        if (stripSlash && localPath.substring(0, 2).equals("\\\\"))
        {
            localPath = localPath.substring(2);
        }
        else if (localPath.substring(0, 1).equals("\\"))
        {
            localPath = localPath.substring(1);
        }

        CaseInsensitiveMap<String> properties = PluginUtils.convertKeyValuesToCaseInsensitiveMap(args, true);
        // Recursion defaults to true here, unlike FTPeek_ScanLocalDir.
        boolean recursive = PluginUtils.booleanForString(properties.get("recursive".toLowerCase()), true);
        File localDir = new File(localPath);
        log.fine("localDir: " + localDir
                 + "\r\nlocalDir path: " + localDir.getPath()
                 + "\r\nlocalPath: " + localPath);
        // An empty result is reported as FileNotFoundException rather than as empty text.
        File[] files = FTPUtils.scanDirectoryFiles(localDir, recursive);
        if (files.length == 0)
        {
            throw new FileNotFoundException("Directory " + localDir.getAbsolutePath() + " is empty.");
        }

        String filesStr = "";
        String fileName = "";
        for (int i = 0; i < files.length; i++)
        {

            // fileName is not cleared between entries, so it holds the previous name followed by
            // the new path, e.g. "a.txt" plus "/d/b.txt". The backward scan for the last '/' or
            // '\' then cuts that to "b.txt", dropping the carried-over prefix.
            fileName += files[i];
            // keep only the part after the last path separator
            for (int j = fileName.length() - 1; j > -1; j--)
            {
                if (fileName.charAt(j) == '\\' || fileName.charAt(j) == '/')
                {
                    fileName = fileName.substring(j + 1);
                    break;
                }

            }
            // Directories get a trailing separator, '/' on a Mac and '\' elsewhere, and every
            // entry, the last included, ends with a carriage return. A file a.txt and a folder d
            // give "a.txt\rd/\r" on a Mac.
            if (files[i].isDirectory() && PluginUtils.isMac())
            {
                filesStr += fileName + "/\r";
            }
            else if (files[i].isDirectory())
            {
                filesStr += fileName + "\\\r";

            }
            else
            {
                filesStr += fileName + '\r';
            }
        }

        return new FMText(getContext(), filesStr);
    }

    /**
     * Hidden from script steps by its annotation; it shares its type-ahead text with
     * FTPeek_ScanLocalDirectory.
     */
    @FMFunction(
        prototype = "localPath ; recursive",
        typeAheadText = "ftpsld",
        showInScriptSteps = false
    )
    public FMType FTPeek_ScanLocalDir(String localPath, String recursive)
    {
        // A blank or null recursive value means non-recursive; otherwise only a case-insensitive
        // "true" enables it, so "1" gives false. Unlike FTPeek_ScanLocalDirectory, the path is
        // used as given, an empty directory is not an error, and line breaks in
        // FTPUtils.scanDirectory's result are converted to FileMaker form.
        Boolean doRecursive;
        if (recursive == null || recursive.trim().equals(""))
        {
            doRecursive = false;
        }
        else
        {
            doRecursive = Boolean.valueOf(recursive);
        }
        return new FMText(getContext(), PluginUtils.convertLineBreaksToFileMaker(FTPUtils.scanDirectory(new File(localPath), doRecursive.booleanValue())));
    }

    // Set Transfer Type
    @FMFunction(
        prototype = "type",
        typeAheadText = "ftpstt",
        description = "Explicitly sets the transfer mode for uploading and downloading"
    )
    public void FTPeek_SetTransferType(String type)
        throws FTPException
    {
        // Matching is case-insensitive. "default" clears the field, so each transfer again picks
        // its own mode. The setting persists across connections because connecting never resets
        // it.
        if (type.equalsIgnoreCase("ascii"))
        {
            transferType = FTPTransferType.ASCII;
            log.info("Set transfer type to ASCII.");
        }
        else if (type.equalsIgnoreCase("binary"))
        {
            transferType = FTPTransferType.BINARY;
            log.info("Set transfer type to BINARY.");
        }
        else if (type.equalsIgnoreCase("default"))
        {
            transferType = null;
            log.info("Reset transfer type to DEFAULT.");
        }
        else
        {
            throw new IllegalArgumentException(
                "Transfer type must be \"ASCII\", \"BINARY\", or \"DEFAULT\".");
        }
    }

    // Disconnect FM Function
    @FMFunction(
        prototype = "",
        typeAheadText = "ftpd",
        description = "Disconnects from the server and quits the current " +
                      "SFTP/FTP/FTPS session"
    )
    public void FTPeek_Disconnect()
        throws IOException
    {
        // Does nothing without a model. FTPExceptions during disconnect are logged at CONFIG and
        // swallowed, so the call succeeds from the caller's view, while IOExceptions still
        // propagate. The model reference is kept.
        if (model != null)
        {
            try
            {
                model.disconnect();
            }
            catch (FTPException e)
            {
                log.log(java.util.logging.Level.CONFIG, "Error when disconnecting; ignored", e);
            }
        }
    }

    private void _checkModel()
        throws FTPException
    {
        // Thrown as FTPException, so it passes through the same catch blocks as server errors and
        // is recorded by them.
        if (model == null)
        {
            throw new FTPException(
                "You must connect to the FTP server before calling this function.");
        }
    }

    // Execute Arbitrary Command
    @FMFunction(
        prototype = "command",
        description = "Requests that the remote server execute the literal command supplied",
        resultName = "Command Result"
    )
    public FMType FTPeek_ExecuteCommand(String command)
        throws IOException, FTPException
    {
        try
        {
            //reset last reply code
            lastReplyCode = -1;

            _checkModel();
            // The command text goes to the model verbatim, and the model's reply text is returned
            // unchanged.
            return new FMText(getContext(), model.executeCommand(command));
        }
        catch (FTPException e)
        {
            lastReplyCode = e.getReplyCode();
            throw e;
        }
    }
}
