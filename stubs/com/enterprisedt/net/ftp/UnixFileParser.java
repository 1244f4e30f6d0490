/* Replacement for part of edtFTPj/PRO, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Parses UNIX "ls -l" listing lines, e.g.
 * <pre>drwxr-xr-x   2 owner group   4096 Jan 12 12:34 name
 *-rw-r--r--   1 owner group    123 Jan 12  2023 other name
 *lrwxrwxrwx   1 owner group      7 Jan 12 12:34 link -&gt; target</pre>
 * The group may be missing. Times without a year are in the last twelve months.
 */
public class UnixFileParser extends FTPFileParser {

    private static final String MONTHS = "jan feb mar apr may jun jul aug sep oct nov dec";

    @Override
    public FTPFile parse(String raw) throws ParseException {
        if (raw.startsWith("total ") || raw.trim().length() == 0) {
            return null;
        }
        // tokens and where each one starts
        List<String> tokens = new ArrayList<String>();
        List<Integer> starts = new ArrayList<Integer>();
        int i = 0;
        while (i < raw.length()) {
            while (i < raw.length() && raw.charAt(i) == ' ') {
                i++;
            }
            int start = i;
            while (i < raw.length() && raw.charAt(i) != ' ') {
                i++;
            }
            if (i > start) {
                tokens.add(raw.substring(start, i));
                starts.add(start);
            }
        }
        int month = -1;
        for (int t = 3; t + 3 < tokens.size(); t++) {
            if (isMonth(tokens.get(t)) && tokens.get(t + 1).matches("\\d{1,2}")
                && tokens.get(t + 2).matches("\\d{1,2}:\\d{2}|\\d{4}")) {
                month = t;
                break;
            }
        }
        String perms = tokens.isEmpty() ? "" : tokens.get(0);
        if (month < 0 || "-dlbcps".indexOf(perms.charAt(0)) < 0) {
            throw new ParseException("Not a UNIX listing line: " + raw, 0);
        }
        long size;
        try {
            size = Long.parseLong(tokens.get(month - 1));
        } catch (NumberFormatException ex) {
            throw new ParseException("Invalid size in listing line: " + raw, starts.get(month - 1));
        }
        String timeToken = tokens.get(month + 2);
        int nameStart = starts.get(month + 2) + timeToken.length() + 1;
        String name = raw.substring(Math.min(nameStart, raw.length()));
        char type = perms.charAt(0);
        String linkedName = null;
        int arrow = name.indexOf(" -> ");
        if (type == 'l' && arrow >= 0) {
            linkedName = name.substring(arrow + 4);
            name = name.substring(0, arrow);
        }
        FTPFile file = new FTPFile(raw, name, size, type == 'd',
            parseDate(tokens.get(month), tokens.get(month + 1), timeToken, raw));
        file.setPermissions(perms);
        if (month - 1 > 2) {
            file.setOwner(tokens.get(2));
        }
        if (month - 1 > 3) {
            file.setGroup(tokens.get(3));
        }
        file.setLink(type == 'l');
        file.setLinkedName(linkedName);
        return file;
    }

    private static boolean isMonth(String token) {
        return token.length() == 3 && MONTHS.contains(token.toLowerCase(Locale.US));
    }

    private static Date parseDate(String month, String day, String timeOrYear, String raw) throws ParseException {
        boolean hasTime = timeOrYear.indexOf(':') > 0;
        Calendar now = Calendar.getInstance();
        String text = month + " " + day + " " + (hasTime ? now.get(Calendar.YEAR) + " " + timeOrYear : timeOrYear);
        SimpleDateFormat format = new SimpleDateFormat(hasTime ? "MMM d yyyy HH:mm" : "MMM d yyyy", Locale.US);
        format.setLenient(false);
        try {
            Date date = format.parse(text);
            if (hasTime && date.getTime() > now.getTimeInMillis() + 24L * 3600 * 1000) {
                // a date without year lies in the last twelve months
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                c.add(Calendar.YEAR, -1);
                date = c.getTime();
            }
            return date;
        } catch (ParseException ex) {
            throw new ParseException("Invalid date in listing line: " + raw, 0);
        }
    }
}
