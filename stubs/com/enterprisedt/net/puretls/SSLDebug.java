/* Replacement for the PureTLS class SSLDebug used by edtFTPj/PRO, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.puretls;

import com.enterprisedt.util.debug.Logger;

/**
 * Debug output of the SSL layer, sent to the debug log.
 */
public class SSLDebug {

    private static Logger logger = Logger.getLogger("PureTLS");

    public static void debug(int flag, String msg) {
        logger.debug(msg);
    }

    public static void debug(int flag, String msg, byte[] data) {
        if (logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(msg);
            for (int i = 0; data != null && i < data.length; i++) {
                sb.append(i % 16 == 0 ? "\n" : " ").append(String.format("%02x", data[i] & 0xff));
            }
            logger.debug(sb.toString());
        }
    }
}
