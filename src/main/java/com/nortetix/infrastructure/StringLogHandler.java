package com.nortetix.infrastructure;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Keeps log records in memory so they can be output as a {@link String} later, e.g. attached to an email. Does NOT
 * write to disk.
 * <p>
 *     To <i>install</i> a {@link Handler}, use java.util.logging.LogManager.getLogManager().getLogger("").addHandler( whichHandler )
 * </p>
 */
public class StringLogHandler extends Handler {
    private final LinkedList<LogRecord> entries;
    private final int maxSize;
    private int currentSize;

    public StringLogHandler () {
        this( Integer.MAX_VALUE );
    } // StringLogHandler


    public StringLogHandler (int maxLines) {
        this.entries = new LinkedList<LogRecord> ();
        this.maxSize =  maxLines;
        this.currentSize = 0;

        // The formatter will be used when we reconstitute into a formatting string
        this.setFormatter( new SimpleFormatter() );
    } // StringLogHandler


    /**
     * Nothing to flush, records are only kept in memory.
     */
    public void flush () {
    } // flush


    public void close () throws SecurityException {
        this.clear();
    } // close


    public void publish (LogRecord record) {
        if (record.getLevel().intValue() >= this.getLevel().intValue()) {
            synchronized (this) {
                this.entries.addLast( record );
                this.currentSize++;

                // Drop the oldest records once the maximum size is exceeded
                while (this.currentSize > this.maxSize) {
                    this.entries.removeFirst();
                    this.currentSize--;
                } // while
            }
        }
    } // publish


    public synchronized void clear () {
        this.entries.clear();
        this.currentSize = 0;
    } // clear


    /**
     * Returns the log output in this instance, formatted with the {@link java.util.logging.Formatter} attached to this
     * handler
     *
     * <p>Since this is meant for assisting with low-volume logging, we use a default-sized StringBuilder that has a
     * bit of space padding.</p>
     *
     * @return The log output
     */
    public synchronized String getLogOutput () {
        StringBuilder output = new StringBuilder( this.entries.size() * 256 );
        boolean addDelim = false;
        Formatter formatter = this.getFormatter();

        for (LogRecord record : this.entries) {
            if (addDelim)
                output.append( '\n' );
            addDelim = true;
            output.append( formatter.format( record ) );
        } // for

        return output.toString();
    } // getLogOutput


    /**
     * Returns a {@link java.util.logging.LogRecord} for each logging call made so far
     *
     * @return A list containing all {@link LogRecord}s logged since the last call to {@link #clear()} (or since the
     * creation of this class, if {@link #clear()} has not yet been called). If there are no entries, the returned
     * list will not be null, it will simply be empty. Calling {@link List#add(Object)} on this object will cause
     * an {@link UnsupportedOperationException} to be thrown.
     */
    public List<LogRecord> getEntries () {
        return Collections.unmodifiableList( this.entries );
    } // getEntries
}
