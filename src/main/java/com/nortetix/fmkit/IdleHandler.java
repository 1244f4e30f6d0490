package com.nortetix.fmkit;

/**
 * This interface is used by plugins that do background processing while FileMaker is idle.
 */
public interface IdleHandler {
	/**
	 * Indicates that the user is idle.
	 */
	public static final int USER_IS_IDLE = 0;
	/**
	 * Sent when the user is no longer idle.
	 */
	public static final int USER_NOT_IDLE = 1;
	/**
	 * Indicates that a script is paused.
	 */
	public static final int IDLE_SCRIPT_PAUSED = 2;
	/**
	 * Indicates that a script is running.
	 */
	public static final int IDLE_SCRIPT_RUNNING = 3;
	/**
	 * Conditions are unsafe for processing.
	 */
	public static final int IDLE_UNSAFE = 4;

	public void doIdle(int state);
}
