/*
 * Records elapsed wall-clock time between labelled marks and logs them as a report on stop. Each
 * markTime call closes the interval of the previous label and appends "interval ms / total ms:
 * label" to a shared buffer. stop makes one last mark, logs the buffer if enabled, and blocks all
 * later marks.
 */
package com.nortetix.shared;

import java.io.IOException;
import java.util.logging.Logger;

public class SimpleDebugTimer
{
	private static final String CR = System.getProperty("line.separator");
	protected final long startTime;
	protected final boolean enabled;

	protected final StringBuffer progressMessage = new StringBuffer();
	/**
	 * Label whose interval is still open; it is written out only when the next mark closes it.
	 */
	protected String lastMessage = null;
	protected long lastMark;
	protected long currentTime;

	private boolean stopped = false;

	private static final Logger log = Logger.getLogger(SimpleDebugTimer.class.getName());


	public SimpleDebugTimer(String debugMessage)
	{
		this(debugMessage, true);
	}

	public SimpleDebugTimer(String debugMessage, boolean enabled)
	{
		startTime = System.currentTimeMillis();
		this.enabled = enabled;
		markTime("Starting timer: " + debugMessage);
	}

	public synchronized void markTime(String markMessage)
	{
		if (stopped)
		{
			throw new IllegalStateException("markTime was called after SimpleDebugTimer was stopped. Message: " + markMessage);
		}

		currentTime = System.currentTimeMillis();
		if (lastMessage != null)
		{
			// If the last mark was 100 ms after start and now is 250 ms, this appends "150ms /
			// 250ms: " plus the earlier label.
			long markTime = (currentTime - lastMark);
			long totalTime = (currentTime - startTime);
			progressMessage.append(markTime + "ms / " + totalTime + "ms: " + lastMessage + CR);
		}

		lastMessage = markMessage;
		lastMark = currentTime;
	}

	public synchronized void stop()
	{
		stop(null);
	}

	public synchronized void stop(String markMessage)
	{
		// This closes the last open interval; the new label, null from stop(), is never printed.
		markTime(markMessage);

		if (enabled)
		{
			log.info("=== SimpleDebugTimer results ===" + StringUtils.CR + progressMessage.toString());
			log.info("Finished");
		}
		// Set after the final mark so that mark succeeds; any later markTime or stop throws
		// IllegalStateException.
		stopped = true;
	}

	public synchronized long timeElapsed()
	{
		// Measures up to the latest mark, not up to the current time.
		return (lastMark - startTime);
	}

	public static void main(String[] args) throws IOException
	{
		SimpleDebugTimer testTimer = new SimpleDebugTimer("Counting to 5,000,000");

		int counter;
		for (counter = 0; counter < 5000000; counter++)
		{ }

		testTimer.markTime("Counting to 100,000");
		for (counter = 0; counter < 100000; counter++)
		{ }

		testTimer.markTime("Counting  to 20,000,000");
		for (counter = 0; counter < 20000000; counter++)
		{ }

		testTimer.stop();
	}
}
