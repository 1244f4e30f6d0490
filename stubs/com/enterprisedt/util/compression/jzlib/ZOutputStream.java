/* Replacement for the edtFTPj/PRO class ZOutputStream, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.util.compression.jzlib;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Deflates MODE Z data, using com.jcraft.jzlib.
 */
@SuppressWarnings("deprecation")
public class ZOutputStream extends com.jcraft.jzlib.ZOutputStream {

    public ZOutputStream(OutputStream out, int level) throws IOException {
        super(out, level);
    }
}
