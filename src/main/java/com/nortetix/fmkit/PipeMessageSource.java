/*
 * Writes a message's payload fields into the pipe to the parent.
 */
package com.nortetix.fmkit;

import java.io.IOException;

public interface PipeMessageSource {
	void putParams(JackOutputStream out) throws IOException;
}
