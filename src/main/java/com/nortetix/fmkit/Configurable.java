package com.nortetix.fmkit;

/**
 * This interface is used by plugins that have configuration settings for which some UI must be supplied.
 */
public interface Configurable {

	/**
	 * Brings up the plugin's configuration UI.
	 */
	void configure();

}
