package com.subx.general.core.api.numberformat;

import java.util.TimeZone;

/** Stand-in for the host's or the maker's com.subx.general.core.api.numberformat.TimeZoneProvider: only what the plug-ins call. */
public class TimeZoneProvider {

	public static TimeZone getCurrentTimeZone() {
		return TimeZone.getDefault();
	}
}
