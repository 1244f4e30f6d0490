package com.nortetix.shared;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Retry<T, E extends Exception>
{
	private static final Logger log = Logger.getLogger(Retry.class.getName());
	private final int maxTries;
	private final int startingDelayMilliseconds;
	private static Level loggingLevel = Level.INFO;

	public Retry(int maxTries, int startingDelayMilliseconds)
	{
		this.maxTries = maxTries;
		this.startingDelayMilliseconds = startingDelayMilliseconds;
	}

	public final T doTask(CallableWithRetry<T> callable, Class<E> expectedExceptionType) throws E
	{
		int delay = 0;
		int attempt = 1;

		try
		{
			while (true)
			{
				try
				{
					T returnValue = callable.call(attempt, maxTries);
					if (attempt > 1)
					{
						String attemptName = (attempt == 2) ? "2nd" : ((attempt == 3) ? "3rd" : (attempt + "th"));
						log.log(loggingLevel, "Task succeeded on the " + attemptName + " attempt");
					}
					return returnValue;
				}
				catch (Exception e)
				{
					if (attempt < maxTries && expectedExceptionType.isAssignableFrom(e.getClass()) && shouldRetry(((E)e)))
					{
						// Wait a little bit longer each time (we keep doubling the wait)
						if (delay == 0)
						{
							delay = startingDelayMilliseconds;
						}
						else
						{
							delay *= 2;
						}
						++attempt;
						log.log(loggingLevel, "Task failed; attempt #" + attempt
										+ " will run in " + delay + " milliseconds. Exception: " + e.toString());
						try
						{
							//noinspection BusyWait
							Thread.sleep(delay);
						}
						catch (InterruptedException e1)
						{
							Thread.currentThread().interrupt();
							//noinspection unchecked
							throw(E)e;
						}
					}
					else
					{
						//noinspection unchecked
						throw (E)e;
					}
				}
			}
		}
		catch (Exception e)
		{
			if (expectedExceptionType.isAssignableFrom(e.getClass()))
			{
				//noinspection unchecked
				throw(E)e;
			}
			else if (e instanceof RuntimeException)
			{
				throw (RuntimeException)e;
			}
			else
			{
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Sub-classes can override the default logic and potentially decide to not retry based on the particular exception.
	 * @param e the exception that ocurred
	 * @return true to retry again
	 */
	protected boolean shouldRetry(E e)
	{
		return true;
	}

	public static void setLoggingLevel(Level loggingLevel)
	{
		Retry.loggingLevel = loggingLevel;
	}
}
