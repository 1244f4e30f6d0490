/* Replacement for the edtFTPj/PRO class WildcardFilter, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts files whose name matches a wildcard: '*' any run of characters, '?' one character.
 */
public class WildcardFilter implements FileFilter {

    /** the characters with a wildcard meaning */
    public static final char[] WILDCARD_CHARS = { '*', '?' };

    private final String wildcard;

    private final Pattern pattern;

    public WildcardFilter(String wildcard) {
        this.wildcard = wildcard;
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : wildcard.toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        this.pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    public boolean accept(File file) {
        return pattern.matcher(file.getName()).matches();
    }

    @Override
    public String toString() {
        return wildcard;
    }
}
