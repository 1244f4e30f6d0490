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

    /**
     * Joins a directory and a relative path.
     *
     * @param dir the directory
     * @param rel the path relative to it; if empty, dir is returned
     * @param separator the separator to put between them if dir does not end with it
     */
    public static String combine(String dir, String rel, String separator) {
        if (rel.length() == 0) {
            return dir;
        }
        return dir.endsWith(separator) ? dir + rel : dir + separator + rel;
    }
}
