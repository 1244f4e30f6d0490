package com.nortetix.io;

import com.nortetix.exception.UserCanceledException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Hostname {
    private static final Logger log = Logger.getLogger(Hostname.class.getName());
    private static String publicHostname;

    public static String getPublicHostname() {
        if (publicHostname == null) {
            publicHostname = _getPublicHostname();
        }
        return publicHostname;
    }

    private static String _getPublicHostname() {
        InetAddress localhost;
        try {
            localhost = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            log.log(Level.WARNING, "Could not call InetAddress.getLocalhost; using 127.0.0.1", e);
            return "127.0.0.1";
        }

        try {
            // Output is decoded with the platform charset and stripped of CR and LF, so a trailing
            // newline does not spoil the lookup.
            String osName = new String(ProcessUtils.doShellCommand(new String[]{"hostname"}, null, null))
                    .replace("\n", "")
                    .replace("\r", "");

            InetAddress[] dnsLookups = InetAddress.getAllByName(osName);
            for (InetAddress dnsLookup : dnsLookups) {
                // Addresses are compared as raw bytes; if none matches, control falls through to
                // the canonical name.
                if (Arrays.equals(dnsLookup.getAddress(), localhost.getAddress())) {
                    log.info("Operating system hostname '" + osName +
                            "' is reachable via DNS; will use that as public hostname.");
                    return osName;
                }
            }
        } catch (ProcessExecutionException e) {
            log.log(Level.WARNING, "Could not execute the hostname OS function; will fall back to built-in Java functions", e);
        } catch (UserCanceledException e) {
            log.log(Level.WARNING, "User canceled while attempting to call os hostname function; will fall back to getCanonicalHostName instead", e);
            // Restores the interrupt flag so callers further up still see the cancellation.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not run a DNS lookup; will fall back to built-in Java functions", e);
        }

        String result = localhost.getCanonicalHostName();
        log.info("Canonical hostname returns '" + result + "'; will use that for public hostname");
        return result;
    }
}
