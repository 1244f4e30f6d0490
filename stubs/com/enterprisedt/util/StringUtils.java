/* Replacement for the edtFTPj/PRO class StringUtils, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Splits a string at each occurrence of a character, keeping empty parts.
     *
     * @param str the string, e.g. "host:21"
     * @param separator the character to split at
     * @return the parts, at least one
     */
    public static String[] split(String str, char separator) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int pos;
        while ((pos = str.indexOf(separator, start)) >= 0) {
            parts.add(str.substring(start, pos));
            start = pos + 1;
        }
        parts.add(str.substring(start));
        return parts.toArray(new String[parts.size()]);
    }
}
