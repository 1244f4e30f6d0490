/*
 * Drains an input stream on its own thread into an in-memory buffer, up to 8192 bytes per read.
 * Each chunk is appended under the thread's own lock, the same lock getOutput takes, so a snapshot
 * never sees a half-written chunk.
 */
package com.nortetix.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Thread that dumps data into a byte buffer and allows clients to
 * refer to it once the input stream is closed. 
 */
public class StreamReaderThread extends Thread {
    private static final Logger log = Logger.getLogger(StreamReaderThread.class.getName());

    private final InputStream in;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	
	public StreamReaderThread(InputStream in) {
		this.in = in;
	}
	
	public StreamReaderThread(InputStream in, String name) {
		super(name);
		this.in = in;
	}
	
	@Override
	public void run() {
		byte[] buffer = new byte[8192];
		int readSize;
		try {
			// Stops at end of stream. The interrupt check follows the read, so a chunk read after
			// interruption is dropped.
			while ((readSize = this.in.read(buffer)) > 0) {
				if (Thread.currentThread().isInterrupted())
					break;
				synchronized (this) {
					receivedChunk(buffer, readSize);
				}
			}
		} catch (IOException e) {
            if (Thread.currentThread().isInterrupted()) {
                log.info("StreamReaderThread was interrupted; exiting");
            } else if (e.getMessage().contains("Stream closed")) {
                log.info("StreamReaderThread was closed normally");
            } else {
                throw new RuntimeException(e);
            }
		}
	}
	
	/**
	 * Override point for subclasses, called with the lock held; only the first readSize bytes are
	 * valid.
	 */
	protected void receivedChunk(byte[] buffer, int readSize) throws IOException {
		out.write(buffer, 0, readSize);
	}

	public synchronized byte[] getOutput() {
		// Returns a copy of everything received so far.
		return out.toByteArray();
	}
}
