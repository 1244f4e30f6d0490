/*
 * Callback contract that receives one CodeToChild code for each message passed in from the parent.
 */
package com.nortetix.fmkit;

public interface ChildMessageHandler {

	public void handleMessageFromParent(CodeToChild messageFromParent);

}
