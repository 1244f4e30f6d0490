package com.nortetix;

/**
 * The operating system this JVM runs on.
 */
public enum Platform
{
	mac(true),
	windows(false),
	linux(true),
	other(true);

	/** The platform of the running JVM, from the os.name system property. */
	public static final Platform current = forOsName(System.getProperty("os.name", ""));

	/** True for systems with a Unix file layout (/tmp, /bin/bash). */
	public final boolean unixLike;

	Platform(boolean unixLike)
	{
		this.unixLike = unixLike;
	}

	private static Platform forOsName(String osName)
	{
		String name = osName.toLowerCase();
		if (name.startsWith("mac") || name.startsWith("darwin"))
			return mac;
		if (name.startsWith("windows"))
			return windows;
		if (name.startsWith("linux"))
			return linux;
		return other;
	}

	public static boolean isMac()
	{
		return current == mac;
	}

	public static boolean isWin()
	{
		return current == windows;
	}
}
