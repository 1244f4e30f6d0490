/* Replacement for the edtFTPj/PRO class HttpHeader, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.util.proxy;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start line and header fields of an HTTP message.
 */
public class HttpHeader {

    protected String startLine;

    /** fields by lower-case name; each value keeps the field's own name */
    protected final Map<String, String[]> fields = new LinkedHashMap<String, String[]>();

    public String getStartLine() {
        return startLine;
    }

    /**
     * @param name field name, any case
     * @return the value, or null if the field is absent
     */
    public String getHeaderField(String name) {
        String[] f = fields.get(name.toLowerCase());
        return f == null ? null : f[1];
    }

    protected void putField(String name, String value) {
        fields.put(name.toLowerCase(), new String[] { name, value });
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(startLine).append("\r\n");
        for (String[] f : fields.values()) {
            sb.append(f[0]).append(": ").append(f[1]).append("\r\n");
        }
        return sb.append("\r\n").toString();
    }
}
