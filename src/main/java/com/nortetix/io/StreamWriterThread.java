/*
 * Writes the single byte "y" to an output stream on its own thread, flushes it, and always closes
 * the stream. Write errors are ignored when the thread is interrupted or the stream is closed.
 * Other errors and close failures are rethrown unchecked.
 */
package com.nortetix.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Producer thread
 */
public class StreamWriterThread extends Thread {

	private final OutputStream out;
	
	public StreamWriterThread(OutputStream out) {
		this.out = out;
	}
	
	@Override
	public void run() {
		try {
			this.out.write("y".getBytes());
			this.out.flush();
		} catch (IOException e) {
            if (!Thread.currentThread().isInterrupted() && !e.getMessage().contains("Stream closed")) {
                throw new RuntimeException(e);
            }
        } finally {
			try {
				this.out.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
}
