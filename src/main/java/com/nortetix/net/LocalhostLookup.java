package com.nortetix.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A localhost lookup wrapper that determines the best possible
 * network identifier for the local machine, falling back to
 * 'localhost' when none can be found.
 */
public class LocalhostLookup {

    private static final Logger log = Logger.getLogger(LocalhostLookup.class.getName());

    /**
     * Retrieves a reliable network identifier.
     */
    public static String getLocalhostName() {

        String result = null;
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            result = localhost.getHostName();
            // Only accept a host name that contains a domain part.
            if ( result.indexOf( '.') == -1 )
                result = null;

            if ( result == null )
                // Fall back to the canonical host name.
                result = localhost.getCanonicalHostName();
            else {
                try {
                    if ( !InetAddress.getByName( result).getHostAddress()
                            .equals( localhost.getHostAddress()) )
                        // The host name resolves to a different address than localhost;
                        // use the canonical host name instead.
                        result = localhost.getCanonicalHostName();

                } catch ( UnknownHostException e) {
                    result = null;
                }
            }

        } catch (UnknownHostException e) {
            log.log(Level.WARNING, "Could not get localhost address", e);
        }

        if ( result == null ) {
            log.warning("Could not determine real address for local machine, using 'localhost'");
            result = "localhost";
        }

        return result;
    }

}
