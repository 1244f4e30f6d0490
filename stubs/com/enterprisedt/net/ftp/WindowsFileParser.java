/* Replacement for part of edtFTPj/PRO, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses Windows (IIS, DOS style) listing lines, e.g.
 * <pre>01-12-23  03:45PM       &lt;DIR&gt;          Folder
 *01-12-2023  15:45               1234 file name.txt</pre>
 */
public class WindowsFileParser extends FTPFileParser {

    private static final Pattern LINE =
        Pattern.compile("^(\\d{2}-\\d{2}-(\\d{2}|\\d{4}))\\s+(\\d{1,2}:\\d{2}([AaPp][Mm])?)\\s+(<DIR>|\\d+)\\s+(.+)$");

    /**
     * @return true if the line is in this format
     */
    static boolean matches(String raw) {
        return LINE.matcher(raw).matches();
    }

    @Override
    public FTPFile parse(String raw) throws ParseException {
        Matcher m = LINE.matcher(raw);
        if (!m.matches()) {
            throw new ParseException("Not a Windows listing line: " + raw, 0);
        }
        String pattern = (m.group(2).length() == 2 ? "MM-dd-yy" : "MM-dd-yyyy")
            + (m.group(4) != null ? " hh:mma" : " HH:mm");
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        Date date = format.parse(m.group(1) + " " + m.group(3).toUpperCase(Locale.US));
        boolean dir = m.group(5).equals("<DIR>");
        return new FTPFile(raw, m.group(6), dir ? 0 : Long.parseLong(m.group(5)), dir, date);
    }
}
