package com.nortetix.fmkit;

import java.io.IOException;

public interface PipeMessageSource {
	void writeTo(JackOutputStream out) throws IOException;
}
