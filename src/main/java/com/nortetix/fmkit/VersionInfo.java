package com.nortetix.fmkit;

import java.util.Date;

/**
 * The version of a plugin: the licence versions it accepts, the version shown to users and the
 * release date used for licence checks.
 */
public class VersionInfo {
	public final byte licenseVersion;
	public final byte minimumLicenseVersion;
	public final String stringVersion;
	public final Date majorReleaseDate;

	public VersionInfo(byte licenseVersion, byte minimumLicenseVersion, String stringVersion, Date majorReleaseDate) {
		this.licenseVersion = licenseVersion;
		this.minimumLicenseVersion = minimumLicenseVersion;
		this.stringVersion = stringVersion;
		this.majorReleaseDate = majorReleaseDate;
	}

	@Override
	public String toString() {
		return stringVersion;
	}
}
