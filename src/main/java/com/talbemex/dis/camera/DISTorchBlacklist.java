package com.talbemex.dis.camera;

import java.util.LinkedList;
import java.util.List;

/**
 * Class keeps list of device names for which we can not control the torch
 * 
 */
public class DISTorchBlacklist {
	// android build device by name
	private static List<String> mBlackList;
	
	/**
	 * Create the blacklist, indicating that the torch is not supposed to work.
	 */
	static {
		// Built once at class load; a repeated name does not change isSupported's result.
		mBlackList = new LinkedList<String>();
		mBlackList.add("Nexus One");
		mBlackList.add("Da Google Phone");
		mBlackList.add("Acer Liquid");
		mBlackList.add("HTC HD2");
		mBlackList.add("ADR6300");
		mBlackList.add("SPH-P100");
		mBlackList.add("Nexus One");
		mBlackList.add("Nexus One");
		mBlackList.add("Ally");
	}

	/**
	 * Check to see if torch works on this device
	 * @param deviceName the device name to check
	 * @return true if the device is not blacklisted
	 */
	public static boolean isSupported(String deviceName) {
		// Matching is exact and case-sensitive; a null deviceName returns true because the list
		// holds no null.
		return !mBlackList.contains(deviceName);
	}
}
