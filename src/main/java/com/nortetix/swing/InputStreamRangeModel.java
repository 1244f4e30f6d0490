/*
 * Wraps an input stream, counts bytes read or skipped, and exposes that count as the value of a
 * BoundedRangeModel for a progress bar. Lengths beyond int range are divided by a zoom factor so
 * maximum and value fit in an int. Every read or skip feeds reposition, which notifies change
 * listeners each time the count passes another extent step, on the event dispatch thread unless
 * headless. Reaching the end or closing triggers streamFinished once; close also drops all
 * listeners.
 */
package com.nortetix.swing;

import com.nortetix.format.ByteLengthFormat;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.EventListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.jetbrains.annotations.NotNull;

/**
 * An input stream wrapper that exposes the number of bytes read so far as a read-only
 * <code>BoundedRangeModel</code>, for use with a progress bar when the length of the stream is known.
 */
public class InputStreamRangeModel extends FilterInputStream implements BoundedRangeModel {
    private static final Logger log = Logger.getLogger(InputStreamRangeModel.class.getName());
    private final EventListenerList changeListeners = new EventListenerList();
	/**
	 * Divisor from bytes to model units; 1 unless the length exceeds Integer.MAX_VALUE.
	 */
	private final int zoomFactor;
	private boolean valueIsAdjusting;
	private int extent;
	private int maximum;
	private long position;
    /**
     * Byte position at which the next notification is due; grows by one extent per notification.
     */
    private int nextUpdate;
    /**
     * -1 until the first read, so getBytesPerSecond gives 0 and getEstimatedTimeRemaining null
     * before data flows; skip does not set it.
     */
    private long startedRead = -1;
    private boolean finished = false;

    public InputStreamRangeModel(InputStream in) throws IOException {
        // The length comes from available(), the count the stream reports as readable without
        // blocking, which can be less than the whole stream.
        this(in, in.available());
    }

    public InputStreamRangeModel(InputStream in, long length) {
        super(in);
		position = 0;
        if (length > Integer.MAX_VALUE) {
            // Example: 5,000,000,000 bytes gives zoomFactor ceil(2.33) = 3 and maximum
            // 1,666,666,666; getValue then returns position / 3.
            zoomFactor = (int) Math.ceil( ((double)length) / Integer.MAX_VALUE);
            maximum = (int) (length / zoomFactor);
        }
        else {
            zoomFactor = 1;
            maximum = (int) length;
        }

        // Arbitrarily set the extent so that it typically updates 100 times.
        extent = maximum / 100;
        // For a maximum under 100 the extent is 0, so nextUpdate stays 0 and every read notifies;
        // a length of 1,000 gives extent 10 and notifications at 10, 20 and onward.
        nextUpdate = extent;
        log.finest("--> InputStreamRangeModel " + System.identityHashCode(this) + " was created");
    }

	@Override
	public int getMinimum() {
		return 0;
	}

	/**
	 * Minimum is fixed at 0; setMinimum, setValue and setRangeProperties only log a warning, while
	 * setMaximum and setExtent are accepted.
	 */
	@Override
	public void setMinimum(int newMinimum) {
		if (newMinimum != 0) {
			ignoreMutation();
		}
	}

	@Override
	public synchronized int getMaximum() {
		return maximum;
	}

	@Override
	public synchronized void setMaximum(int newMaximum) {
		maximum = newMaximum;
	}

	@Override
	public synchronized int getValue() {
		return (int) (position / zoomFactor);
	}

	@Override
	public void setValue(int newValue) {
		ignoreMutation();
	}

	@Override
	public synchronized void setValueIsAdjusting(boolean b) {
		valueIsAdjusting = b;
	}

	@Override
	public synchronized boolean getValueIsAdjusting() {
		return valueIsAdjusting;
	}

	@Override
	public synchronized int getExtent() {
		return extent;
	}

	@Override
	public synchronized void setExtent(int newExtent) {
		extent = newExtent;
	}

	@Override
	public void setRangeProperties(int value, int extent, int min, int max, boolean adjusting) {
		ignoreMutation();
	}

	@Override
	public synchronized void addChangeListener(ChangeListener x) {
		changeListeners.add(ChangeListener.class, x);
	}

	@Override
	public synchronized void removeChangeListener(ChangeListener x) {
		changeListeners.remove(ChangeListener.class, x);
	}

	@Override
	public int read() throws IOException {
        if (startedRead == -1) {
            startedRead = System.currentTimeMillis();
        }

		int result = super.read();

		// End of stream fires streamFinished only once, even if the caller keeps reading.
		if (result == -1) {
            if (finished == false) {
                finished = true;
                streamFinished();
            }
		}
		else {
			reposition(1);
		}

		return result;
	}

	@Override
	public int read(@NotNull byte[] b, int off, int len) throws IOException {
        if (startedRead == -1) {
            startedRead = System.currentTimeMillis();
        }

		int result = super.read(b, off, len);

		if (result == -1) {
            if (finished == false) {
                finished = true;
                streamFinished();
            }
		}
		else {
			reposition(result);
		}
		return result;
	}

	@Override
	public long skip(long n) throws IOException {
		long result = super.skip(n);
		reposition(result);
		return result;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public void close() throws IOException {
		log.finest("<-- InputStreamRangeModel " + System.identityHashCode(this) + " was closed");
        // Listeners are removed while iterating a copy of the pair array, since remove replaces
        // the list; notifications already queued find no listeners after this.
        Object[] list = changeListeners.getListenerList();
        Object[] listenersToRemove = new Object[list.length];
        System.arraycopy(list, 0, listenersToRemove, 0, listenersToRemove.length);
        for (int i = listenersToRemove.length - 2; i >= 0; i -= 2) {
            changeListeners.remove((Class) listenersToRemove[i], (EventListener) listenersToRemove[i+1]);
        }

        try {
			super.close();
		}
		finally {
            // streamFinished still runs if super.close throws, unless a read already reached the
            // end.
            if (finished == false) {
                finished = true;
                streamFinished();
            }
        }
	}

    public synchronized int getBytesPerSecond() {
        // Example: 500,000 bytes over 2,000 ms gives 250,000; before any read, or within the same
        // millisecond, it returns 0.
        long duration = System.currentTimeMillis() - startedRead;
        if (startedRead == -1 || duration == 0) {
            return 0;
        }
        return (int) ((position * 1000)/duration);
    }

    public synchronized Long getEstimatedTimeRemaining() {
        if (startedRead == -1) {
            return null;
        }
        long now = System.currentTimeMillis();
        long elapsed = now - startedRead;
        // Divides elapsed time by the fraction position / maximum, e.g. 2,000 ms at position 250
        // of maximum 1,000 gives 8,000.
        float finishedPortion = ((float) position) / maximum;
        long estimatedTimeRemaining = (long) (elapsed / finishedPortion);
        return estimatedTimeRemaining;
    }

    /**
     * Override to handle stream completion.
     * Called at most once, when a read reaches the end of the stream or when the stream is closed.
     */
    protected void streamFinished() {}

    private synchronized void reposition(long count) {
        position += count;
        // While valueIsAdjusting is true, bytes are still counted but no notifications are sent.
        if (! valueIsAdjusting) {
            if (position >= nextUpdate) {
                nextUpdate += extent;
                // The runnable reads the listener list when it runs, calling the listeners present
                // then, last added first.
                if (changeListeners.getListenerCount() > 0) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            ChangeEvent event = new ChangeEvent(InputStreamRangeModel.this);
                            Object[] array = changeListeners.getListenerList();
                            for (int i = array.length - 2; i >= 0; i -= 2) {
                                if (array[i] == ChangeListener.class) {
                                    ((ChangeListener) array[i + 1]).stateChanged(event);
                                }
                            }
                        }
                    };
                    // Headless or already on the event dispatch thread, listeners run at once
                    // inside this synchronized method; otherwise delivery is queued with
                    // invokeLater.
                    if (GraphicsEnvironment.isHeadless() || EventQueue.isDispatchThread()) {
                        runnable.run();
                    }
                    else {
                        EventQueue.invokeLater(runnable);
                    }
                }
                if (log.isLoggable(Level.FINE)) {
                    log.fine("Bytes per second: " + new ByteLengthFormat().format(getBytesPerSecond()) +
                            "; estimated time remaining: " + getEstimatedTimeRemaining()/1000 +  " seconds (" + new Date(System.currentTimeMillis() + getEstimatedTimeRemaining()) + ")");
                }
            }
        }
	}

	private void ignoreMutation() {
		log.log(Level.WARNING, "Ignored attempt to modify InputStreamRangeModel");
	}
}
