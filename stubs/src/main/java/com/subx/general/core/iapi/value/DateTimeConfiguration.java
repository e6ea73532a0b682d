package com.subx.general.core.iapi.value;

/** Stand-in for the maker's DateTimeConfiguration (com.subx.general.core.iapi.value): whether dates go to cells as date values (system property "subx.useDateObject", default true) or as serial numbers. */
public class DateTimeConfiguration {
	public static boolean useDateObject() {
		return Boolean.parseBoolean(System.getProperty("subx.useDateObject", "true"));
	}
}
