/* Replacement for the edtFTPj/PRO class IOUtil, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh.io;

import java.io.File;

/**
 * Local file helpers.
 */
public class IOUtil {

    /**
     * Deletes a local directory with everything in it.
     *
     * @return true if the directory is gone
     */
    public static boolean recurseDeleteDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    recurseDeleteDirectory(f);
                } else {
                    f.delete();
                }
            }
        }
        return dir.delete();
    }
}
