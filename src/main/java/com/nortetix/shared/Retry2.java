package com.nortetix.shared;

import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class Retry2<T, E1 extends Exception, E2 extends Exception>
{
	private static final Logger log = Logger.getLogger(Retry.class.getName());
	private int maxTries;
	private int startingDelayMilliseconds;

	public Retry2(int maxTries, int startingDelayMilliseconds)
	{
		this.maxTries = maxTries;
		this.startingDelayMilliseconds = startingDelayMilliseconds;
	}

	public final T doTask(CallableWithRetry<T> callable, Class<E1> expectedExceptionType1, Class<E2> expectedExceptionType2) throws E1, E2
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
						String attemptName = (attempt == 2) ? "2nd" : ((attempt == 3) ? "3rd" : (String.valueOf(attempt) + "th"));
						log.info("Task succeeded on the " + attemptName + " attempt");
					}
					return returnValue;
				}
				catch (Exception e)
				{
					if (attempt < maxTries && (
									(expectedExceptionType1.isAssignableFrom(e.getClass()) && shouldRetry1(((E1) e))) ||
													(expectedExceptionType2.isAssignableFrom(e.getClass()) && shouldRetry2(((E2) e)))
					))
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
						log.info("Task failed; retry #" + attempt
										+ " in " + delay + " milliseconds. Exception: " + e.toString());
						try
						{
							//noinspection BusyWait
							Thread.sleep(delay);
						}
						catch (InterruptedException e1)
						{
							Thread.currentThread().interrupt();
							//noinspection unchecked
							throw (E1) e;
						}
					}
					else
					{
						//noinspection unchecked
						throw (E1) e;
					}
				}
			}
		}
		catch (Exception e)
		{
			if (expectedExceptionType1.isAssignableFrom(e.getClass()))
			{
				//noinspection unchecked
				throw (E1) e;
			}
			else if (expectedExceptionType2.isAssignableFrom(e.getClass()))
			{
				//noinspection unchecked
				throw (E1) e;
			}
			else if (e instanceof RuntimeException)
			{
				throw (RuntimeException) e;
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
	protected boolean shouldRetry1(@NotNull E1 e)
	{
		return true;
	}

	/**
	 * Sub-classes can override the default logic and potentially decide to not retry based on the particular exception.
	 * @param e the exception that ocurred
	 * @return true to retry again
	 */
	protected boolean shouldRetry2(@NotNull E2 e)
	{
		return true;
	}
}
