/*
 * Platform compatibility bit flags, each a distinct power of two so they can be combined with
 * bitwise OR.
 */
package com.nortetix.fmkit;

public enum Compatibility {
	MAC_COMPATIBLE(2),
	WIN_COMPATIBLE(4),
	SERVER_COMPATIBLE(8),
	IOS_COMPATIBLE(16),
	CUSTOM_WEB_COMPATIBLE(32),
	WEBDIRECT_COMPATIBLE(64),
	/**
	 * OR of the six single flags: 2|4|8|16|32|64 = 126, or 0x7E.
	 */
	ALL_DEVICE_COMPATIBLE((MAC_COMPATIBLE.getFlag() | WIN_COMPATIBLE.getFlag() | SERVER_COMPATIBLE.getFlag() |
			IOS_COMPATIBLE.getFlag() | CUSTOM_WEB_COMPATIBLE.getFlag() | WEBDIRECT_COMPATIBLE.getFlag())),
	/**
	 * Adds the bits 0xFF0000 to 126, giving 0xFF007E.
	 */
	FUTURE_COMPATIBLE(0xFF0000 | ALL_DEVICE_COMPATIBLE.getFlag());

	private final int flag;

	Compatibility(int flag) {
		this.flag = flag;
	}


	public int getFlag() {
		return flag;

	}
}
