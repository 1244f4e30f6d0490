/* Replacement for the edtFTPj/PRO class ZInputStream, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.util.compression.jzlib;

import java.io.IOException;
import java.io.InputStream;

/**
 * Inflates MODE Z data, using com.jcraft.jzlib.
 */
@SuppressWarnings("deprecation")
public class ZInputStream extends com.jcraft.jzlib.ZInputStream {

    public ZInputStream(InputStream in) throws IOException {
        super(in);
    }
}
