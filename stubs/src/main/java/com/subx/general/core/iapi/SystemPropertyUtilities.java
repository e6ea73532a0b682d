package com.subx.general.core.iapi;

/** Stand-in for the maker's SystemPropertyUtilities (com.subx.general.core.iapi): typed reads of system properties. */
public class SystemPropertyUtilities {
	public static int getIntProperty(String name, int defaultValue) {
		String value = System.getProperty(name);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static boolean getBooleanProperty(String name, boolean defaultValue) {
		String value = System.getProperty(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
