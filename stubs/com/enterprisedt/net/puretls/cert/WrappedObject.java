/* Replacement for the PureTLS class WrappedObject used by edtFTPj/PRO, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.puretls.cert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Base64;

/**
 * Reads and writes PEM blocks ("-----BEGIN type-----", base64, "-----END type-----").
 */
public class WrappedObject {

    /**
     * Reads up to and including the next BEGIN line of the given type.
     *
     * @param found if not null, receives the BEGIN line
     * @return true if one was found, false at end of input
     */
    public static boolean findObject(BufferedReader reader, String type, StringBuffer found)
        throws IOException {
        String begin = "-----BEGIN " + type + "-----";
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().equals(begin)) {
                if (found != null) {
                    found.append(line.trim());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the next PEM block of the given type.
     *
     * @param found if not null, receives the BEGIN line
     * @return the decoded bytes, or null at end of input
     * @throws IOException the block has no END line or bad base64
     */
    public static byte[] loadObject(BufferedReader reader, String type, StringBuffer found)
        throws IOException {
        if (!findObject(reader, type, found)) {
            return null;
        }
        String end = "-----END " + type + "-----";
        StringBuilder base64 = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.equals(end)) {
                try {
                    return Base64.getMimeDecoder().decode(base64.toString());
                } catch (IllegalArgumentException ex) {
                    throw new IOException("Bad base64 in " + type + ": " + ex.getMessage());
                }
            }
            if (line.indexOf(':') < 0) { // skip headers such as Proc-Type
                base64.append(line);
            }
        }
        throw new IOException("No '" + end + "' line found");
    }

    public static void writeHeader(String type, Writer writer) throws IOException {
        writer.write("-----BEGIN " + type + "-----\n");
    }

    /**
     * Writes the base64 body, 64 characters a line, and the END line.
     */
    public static void writeObject(byte[] data, String type, Writer writer) throws IOException {
        writer.write(Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(data));
        writer.write("\n-----END " + type + "-----\n");
    }
}
