package com.nortetix.shared;

/**
 * One try of a task run by {@link Retry} or {@link Retry2}.
 */
@FunctionalInterface
public interface CallableWithRetry<T>
{
	/**
	 * @param attempt     which attempt this is, starting at 1
	 * @param maxAttempts how many attempts will be made at most
	 */
	T call(int attempt, int maxAttempts) throws Exception;
}
