/* Replacement for the edtFTPj/PRO class PathUtils, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.util;

/**
 * Helpers for remote (slash-separated) paths.
 */
public final class PathUtils {

    private PathUtils() {
    }

    /**
     * @param path a remote path such as /a/b/c.txt
     * @return the directory part (/a/b), "/" for an entry of the root, "" if there is no slash
     */
    public static String getDirectoryName(String path) {
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            return "";
        }
        return slash == 0 ? "/" : path.substring(0, slash);
    }
}
