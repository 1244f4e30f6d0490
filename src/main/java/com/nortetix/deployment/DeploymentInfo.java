package com.nortetix.deployment;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public class DeploymentInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(DeploymentInfo.class.getName());
    private final Properties props;
    private static DeploymentInfo appInstance = null;

    private DeploymentInfo() throws IllegalStateException {
        this(DeploymentInfo.class.getClassLoader());
    }

    private DeploymentInfo(ClassLoader classLoader) throws IllegalStateException {
        try {
            props = new Properties();

            InputStream propertyStream = classLoader.getResourceAsStream("deployment.properties");

            if (propertyStream == null) {
                throw new IllegalStateException("You must have a deployment.properties file at the root of your class loader in order to use the no-arg constructor");
            }

            loadFromStream(propertyStream);

        } catch (IOException e) {
            throw new RuntimeException("Error while reading deployment.properties", e);
        }
    }

    public DeploymentInfo(InputStream propertyStream) throws IOException {
        props = new Properties();
        loadFromStream(propertyStream);
    }

    /**
     * Should be used by only one class per class loader in a servlet container when it is
     * impossible to call getForClass(). This will load the first deployment.properties file
     * at the root of the classpath and keep it in memory. All subsequent calls will load the in-memory
     * class even if they were supposed to load a different one under a different class loader or a different
     * JAR file in the same class loader. The default CL will be the one who loads the resource.
     *
     * @return the DeploymentInfo for the application
     * @throws IllegalStateException if there is no deployment.properties file at the root of the class path
     */
    public static DeploymentInfo getApplicationInstance() throws IllegalStateException {
        return getApplicationInstance(DeploymentInfo.class.getClassLoader());
    }

    /**
     * Will load the deployment.properties file for this JAR library if it has not been
     * already loaded.
     *
     * @param classLoader the CL whose resources will be loaded
     * @return the DeploymentInfo for the application
     * @throws IllegalStateException if there is no deployment.properties file at the root of the class path
     */
    public static DeploymentInfo getApplicationInstance(ClassLoader classLoader) throws IllegalStateException {
        if (appInstance == null) {
            appInstance = new DeploymentInfo(classLoader);
        }
        return appInstance;
    }

    /**
     * Gets the deployment.properties file in the root of the classpath of whichClass. If there
     * is no deployment.properties file in the root of the classpath, this will throw an IllegalStateException.
     *
     * @param whichClass the class whose classpath we will search
     * @return the DeploymentInfo object for this class
     * @throws IllegalStateException if there is no deployment.properties file
     */
    public static DeploymentInfo getForClass(Class<?> whichClass) throws IllegalStateException {
        InputStream stream = whichClass.getResourceAsStream("/deployment.properties");

        if (stream == null) {
            throw new IllegalStateException("There is no deployment.properties file at the root of the classpath for " + whichClass + ". The root URL is " + whichClass.getResource("/"));
        }

        try {
            try {
                return new DeploymentInfo(stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Error while reading deployment.properties", e);
        }
    }

    private void loadFromStream(InputStream propertyStream) throws IOException {
        try {
            props.load(propertyStream);
        } finally {
            propertyStream.close();
        }
    }

    public String getName() {
        return props.getProperty("name", null);
    }

    public String getShortName() {
        return props.getProperty("shortName", getName());
    }

    public String getVersion() {
        return props.getProperty("version", "0.00");
    }

    /**
     * returns true if this build is a maintenance (minor version rev) if it is a major version release, you need a
     * new license
     *
     * @return true if this is a minor version revision
     */
    public boolean isMaintenance() {
        return Boolean.parseBoolean(props.getProperty("maintenance", "false"));
    }

    public short getStoreNumber() {
        String storeNumberString = props.getProperty("storeNumber");
        if (storeNumberString == null) {
            throw new IllegalStateException("storeNumber is not set in the deployment.properties file");
        }
        return Short.parseShort(storeNumberString);
    }

    public String getBuild() {
        String revision = props.getProperty("revision");
        if (revision != null && revision.startsWith("$Revision: ")) {
            // remove dollar signs
            revision = revision.replace("$", "").substring("Revision: ".length()).trim();
        } else {
            revision = "Unknown";
        }
        return revision;
    }

    /**
     * Useful for displaying the date as a human readable format.
     * If you want something license dependent, use getLicenseCutoffDate
     *
     * @return the Date this app was built.
     * @see #getLicenseCutoffDate()
     */
    @Nullable
    public Date getCommitDate() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        String commitDateString = getCommitDateString();
        if (commitDateString == null) return null;
        try {
            return df.parse(commitDateString);
        } catch (ParseException e) {
            log.log(Level.WARNING, "Could not parse date format: " + commitDateString, e);
            return null;
        }
    }

    private String getCommitDateString() {
        String dateString = props.getProperty("commitDate");
        if (dateString == null) {
            dateString = "Unknown";
        } else if (dateString.startsWith("$Date: ")) {
            // remove dollar signs
            dateString = dateString.replace("$", "").substring("Date: ".length());
            int index = dateString.indexOf("(");
            if (index == -1) dateString = null;
            else dateString = dateString.substring(0, index);
        }
        return dateString;
    }

    public Date getMajorReleaseDate() {
        String dateString = props.getProperty("majorReleaseDate", null);
        if (dateString == null) {
            return null;
        }
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
        try {
            return df.parse(dateString);
        } catch (ParseException e) {
            log.log(Level.SEVERE, "couldn't parse deployment date string.");
        }
        return null;
    }

    public String getProductCode() {
        return props.getProperty("productCode", null);
    }

    public String getFullyQualifiedName() {
        return props.getProperty("fullyQualifiedName", null);
    }

    public String getURL() {
        String url = props.getProperty("url");
        if (url != null && url.startsWith("$HeadURL: ")) {
            // remove dollar signs
            url = url.replace("$", "").substring("HeadURL: ".length()).trim();
        } else {
            url = "Unknown URL";
        }
        return url;
    }

    public URL getInstallerImageURL() {
        String urlString = props.getProperty("installerImageURL");
        if (urlString == null) return null;
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            throw new RuntimeException(urlString + " is not a valid URL. Check the deployment.properties file and correct this.", e);
        }
    }

    public Byte getMajorVersion() {
        String majorVersion = props.getProperty("majorVersion", null);
        if (majorVersion == null) {
            return null;
        }
        return Byte.valueOf(majorVersion);
    }

    public byte getMinimumMajorVersion() {
        String minimumMajorVersion = props.getProperty("minimumMajorVersion", null);
        if (minimumMajorVersion == null) {
            return 0;
        }
        return Byte.parseByte(minimumMajorVersion);
    }

    /**
     * Returns the value of a property/key
     *
     * @param key          the property key to be searched for
     * @param defaultValue the default value if key is not present
     * @return the value as present in the file
     */
    public String getProperty(String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    public String getSummary() {
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        Date commitDate = getCommitDate();
        return getName() + " " + getVersion() + ", commit date "
                + (commitDate == null ? "" : " (" + df.format(commitDate) + ")");
    }

    /**
     * Licenses cannot be issued for versions later than a maintenance/major release
     * If this is a maintenance (minor) version, return commit date
     * If this is a major version number, return major version release date
     * If cannot determine (major release date is null), return commit date instead
     *
     * @return the date from which the license is good for
     */
    public Date getLicenseCutoffDate() {
        if (isMaintenance()) {
            return getCommitDate();
        }

        Date majorReleaseDate = getMajorReleaseDate();
        if (majorReleaseDate == null) {
            log.log(Level.SEVERE, "Unable to parse major release date, will use commit date instead");
            return getCommitDate();
        }

        return majorReleaseDate;
    }
}
