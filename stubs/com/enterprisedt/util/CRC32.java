/* Replacement for the edtFTPj/PRO class CRC32, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * CRC-32 of a file or of bytes, through java.util.zip.CRC32.
 */
public class CRC32 {

    public int calculateCRC(String localFile) throws IOException {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        try (InputStream in = new BufferedInputStream(new FileInputStream(localFile))) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) {
                crc.update(buf, 0, n);
            }
        }
        return (int) crc.getValue();
    }

    public int calculateCRC(byte[] data) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }
}
