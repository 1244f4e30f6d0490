/*
 * Formats java.util.logging records into plain text: a header line with date, time, and source
 * class (or logger name) plus the method when known, then a line with the localized level and
 * message, then any stack trace. The date and time are taken when format runs, not from the
 * record. The two FastDateFormat instances are shared by every call, which keeps concurrent
 * formatting thread-safe.
 */
package com.nortetix.infrastructure;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.apache.commons.lang3.time.FastDateFormat;

public class SimpleFormatterThreadsafe extends Formatter {
    /**
     * Built once per formatter and reused; FastDateFormat is immutable, so concurrent format calls
     * can share these.
     */
    FastDateFormat dateFormat = FastDateFormat.getDateInstance( DateFormat.MEDIUM ),
            timeFormat = FastDateFormat.getTimeInstance( DateFormat.FULL );

    /** System-dependent line separator (e.g. \r\n on windows), read once and cached */
    private static String lineSeparator = AccessController.doPrivileged(new PrivilegedAction<String>() {
        public String run() {
            return System.getProperty("line.separator");
        }
    });

    public String format (LogRecord record) {
        // Current time, not record.getMillis(), so the stamp is when formatting happens.
        Date date = new Date();
        String message = formatMessage( record );
        if (message == null)
            message = "<No message>";

        // Evaluate the stack trace first so the StringBuilder can be sized to fit it
        String stacktrace = null;
        if (record.getThrown() != null) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter( sw );
                record.getThrown().printStackTrace( pw );
                pw.close();
                stacktrace = sw.toString();
            } catch (Exception e) {
                // do nothing
            }
        }
        // Capacity estimate: a 20-character message with no stack trace gives 20 + 300 = 320,
        // where 300 covers the header.
        StringBuilder text = new StringBuilder( message.length() + 300 + (stacktrace == null ? 0 : stacktrace.length()) );

        text.append ( this.dateFormat.format( date ) ).append( " " ).append( this.timeFormat.format( date ) );
        text.append( " " );
        if (record.getSourceClassName() != null)
            text.append( record.getSourceClassName() );
        else
            text.append( record.getLoggerName() );

        if (record.getSourceMethodName() != null) {
            text.append( " " );
            text.append( record.getSourceMethodName() );
        }
        text.append (lineSeparator).append(record.getLevel().getLocalizedName()).append(": ").append(message);

        // Memory management by dereferencing big strings ASAP
        message = null;

        // Ends the level line so the stack trace, when present, starts on its own line.
        text.append( lineSeparator );
        if (stacktrace != null)
            text.append( stacktrace );

        return text.toString();
    } // format
}
