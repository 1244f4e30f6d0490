package com.nortetix.fmkit;

public interface FileMakerOperation {
	/**
	 * Takes a context and performs an operation on it.
	 */
	void run(PluginContext context);

}
