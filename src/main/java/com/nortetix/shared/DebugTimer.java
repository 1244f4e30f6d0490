package com.nortetix.shared;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link SimpleDebugTimer} for try-with-resources blocks. It reports its times only when
 * FINE logging is on for this class. Closing stops it; marks made after it has stopped are ignored.
 */
public class DebugTimer extends SimpleDebugTimer implements AutoCloseable
{
	private static final Logger log = Logger.getLogger(DebugTimer.class.getName());

	private boolean done = false;

	public DebugTimer(String debugMessage)
	{
		super(debugMessage, log.isLoggable(Level.FINE));
	}

	@Override
	public synchronized void markTime(String markMessage)
	{
		if (!done)
			super.markTime(markMessage);
	}

	@Override
	public synchronized void stop(String markMessage)
	{
		if (!done)
		{
			super.stop(markMessage);
			done = true;
		}
	}

	@Override
	public void close()
	{
		stop();
	}
}
