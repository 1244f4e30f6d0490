package com.nortetix.fmkit;

/**
 * Used to decide which GUI to launch, if any. Values include Native, Swing, JavaFX, and None (ie: a headless function).
 */
public enum GuiMode {
	None,
	Swing,
	Native,
	JavaFX
}
