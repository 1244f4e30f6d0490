/*
 * Enumerates the message codes a parent can send to a ChildMessageHandler.
 */
package com.nortetix.fmkit;

public enum CodeToChild {
	init, doFunction, configure, doIdle, callbackResult, sessionBegan, sessionEnded, shutdown, fileShutdown, threadEnded, guiToBack, showErrorDialog
}
