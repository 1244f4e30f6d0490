/*
 * Queries the EC2 instance metadata service over plain HTTP for facts about the current machine:
 * whether it runs on EC2, its instance ID, IAM role, public IPv4 and account number.
 * getPublicHostname combines these with the OS hostname command and Java DNS lookups, and accepts
 * a name only when it resolves to the public IPv4 reported by the metadata. The validated name is
 * cached in a static field and reused by later calls.
 */
package com.nortetix.aws;

import com.nortetix.exception.UserCanceledException;
import com.nortetix.io.Hostname;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;
import com.nortetix.net.LocalhostLookup;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InstanceMetadata
{
    private static final Logger log = Logger.getLogger(InstanceMetadata.class.getName());
    /**
     * Filled by the validating path of getPublicHostname and reused on every later call with
     * validate set.
     */
    private static String cachedPublicHostname = null;

    /**
     * Any IOException from fetching the metadata root, including the one-second connect timeout
     * off EC2, counts as not running on EC2.
     */
    public static boolean isEC2Instance()
    {
        try
        {
             getInfoForPath("/");
             return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public static String getInfoForPath(String path) throws IOException
    {
        // The path is appended as given, so it must begin with a slash.
        URL url = new URL("http", "169.254.169.254", 80, path);
        URLConnection connection = url.openConnection();
        // Only the connect timeout is set; reading the response uses the default read timeout.
        connection.setConnectTimeout(1000);
        return IOUtils.urlConnectionAsString(connection);
    }

    public static String getAwsAccountNumber() throws IOException
    {
        // Takes the text between the InstanceProfileArn prefix ending in "arn:aws:iam::" and the
        // next colon, so an ARN such as arn:aws:iam::123456789012:instance-profile/web yields
        // 123456789012; null when the prefix is absent.
        return StringUtils.textBetween(getInfoForPath("/latest/meta-data/iam/info"), "\"InstanceProfileArn\" : " +
                "\"arn:aws:iam::", ":").orElse(null);
    }

    public static String getIamRole() throws IOException
    {
        // Returns the raw text of the security-credentials listing.
        return getInfoForPath("/latest/meta-data/iam/security-credentials/");
    }

    public static String getPublicIPv4() throws IOException
    {
        return getInfoForPath("/latest/meta-data/public-ipv4");
    }

    public static String getInstanceId() throws IOException
    {
        return getInfoForPath("/latest/meta-data/instance-id");
    }

    public static String getInstanceProfileArn() throws IOException
    {
        // Takes the text between the opening quote of the InstanceProfileArn value and its closing
        // quote, which is the full ARN; null when absent.
        return StringUtils.textBetween(getInfoForPath("/latest/meta-data/iam/info/"), "\"InstanceProfileArn\" : " +
                "\"", "\"").orElse(null);
    }
  
    /**
     * Off EC2, the local host name is used. Without validate, the metadata public-hostname is
     * returned as is. With validate, the cached value is used, or else these are tried in turn:
     * the OS hostname, the Java canonical name, the raw metadata hostname, then the public IPv4.
     * Any metadata IOException falls back to Hostname.getPublicHostname.
     */
    public static String getPublicHostname(boolean validate)
    {        
        String result;

        if(isEC2Instance()){
            try{
                String rawHostname = getInfoForPath("/latest/meta-data/public-hostname");
                if (validate)
                {
                    if (cachedPublicHostname == null)
                    {

                        try
                        {
                            byte[] pingResponseBytes = ProcessUtils.doShellCommand(new String[]{"hostname"}, null, null);
                            // The command output is decoded with the platform charset and stripped
                            // of line breaks before DNS validation.
                            String stdHostname = new String(pingResponseBytes).replace("\n", "").replace("\r", "");
                            if (validateDnsName(stdHostname, "OS hostname"))
                            {
                                cachedPublicHostname = stdHostname;
                            }
                        }
                        catch (ProcessExecutionException e)
                        {
                            log.log(Level.WARNING, "Could not execute the hostname OS function; will fall back to built-in Java " +
                                    "functions", e);
                        }
                        catch (UserCanceledException e)
                        {
                            log.log(Level.WARNING, "User canceled while attempting to get public hostname; will fall back to " +
                                    "getCanonicalHostName instead", e);
                            // Restores the interrupt flag so callers further up can still see the
                            // cancellation.
                            Thread.currentThread().interrupt();
                        }
                        catch (IOException e)
                        {
                            log.log(Level.WARNING, "Could not run a DNS lookup; will fall back to built-in Java functions", e);
                        }

                        if (cachedPublicHostname == null)
                        {
                            try
                            {
                                InetAddress localhost = InetAddress.getLocalHost();
                                String canonicalName = localhost.getCanonicalHostName();
                                if (validateDnsName(canonicalName, "Canonical hostname"))
                                {
                                    cachedPublicHostname = canonicalName;
                                }
                            }
                            catch (UnknownHostException e)
                            {
                                log.log(Level.WARNING, "Could not call InetAddress.getLocalhost; using 127.0.0.1", e);
                            }
                        }

                        // Neither local name resolved to the public IP, so the unvalidated
                        // metadata hostname is used when it is non-empty.
                        if (cachedPublicHostname == null && !StringUtils.isEmpty(rawHostname))
                        {
                            cachedPublicHostname = rawHostname;
                            log.info("No valid hostname could be found; will use the raw public host address '" +
                                    cachedPublicHostname + "' from the instance metadata.");
                        }

                        if (cachedPublicHostname == null)
                        {
                            // An IOException here leaves the cache empty and goes to the outer
                            // catch, which uses the traditional lookup.
                            cachedPublicHostname = getPublicIPv4();
                           
                            log.info("No valid hostname could be found; will use the raw IP address '" +
                                    cachedPublicHostname + "' from the instance metadata.");
                        }
                    }
                    result = cachedPublicHostname;
                }else{
                    result = rawHostname;
                }
            }
            catch(IOException e){
                log.log(Level.WARNING,"Could not get EC2 hostname; will use traditional hostname lookup process.");
                result = Hostname.getPublicHostname();
            }
        }
        else{
            result = LocalhostLookup.getLocalhostName();
        }
        return result;
    }
    
    /**
     * Returns true only if some address the candidate resolves to matches the metadata public IPv4
     * as text; returns false when that IPv4 cannot be fetched or the name does not resolve.
     */
    private static boolean validateDnsName(String candidate, String sourceDescription)
    {

        String publicIPv4;
        try
        {
            publicIPv4 = getPublicIPv4();
        }
        catch (IOException e)
        {
            log.log(Level.WARNING, "Could not get public IP address; validation cannot proceed.", e);
            return false;
        }

        try
        {
            InetAddress[] dnsLookups = InetAddress.getAllByName(candidate);
            for (InetAddress dnsLookup : dnsLookups)
            {
                String lookupIP = dnsLookup.getHostAddress();
                if (lookupIP.equals(publicIPv4))
                {
                    log.info("Hostname '" + candidate + "' from " +
                            sourceDescription + " is reachable via DNS; will use that as public hostname.");
                    return true;
                }
                log.info("Hostname '" + candidate + "' from " + sourceDescription +
                        " does not resolve to public IP address of " + publicIPv4);

                
            }
        }
        catch (UnknownHostException e)
        {
            log.log(Level.WARNING,
                    "Hostname '" + candidate + " from " + sourceDescription + " is not a valid DNS name.");
        }
        return false;
    }
}
