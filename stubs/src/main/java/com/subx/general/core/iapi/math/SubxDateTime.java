package com.subx.general.core.iapi.math;

/** Stand-in for the maker's SubxDateTime (com.subx.general.core.iapi.math): converts between milliseconds and the host's serial dates (days since 1899-12-30, local time). */

import java.util.Calendar;
import java.util.TimeZone;

public class SubxDateTime {
	private static final double DAY_MILLIS = 86_400_000d;
	private static final long EPOCH_SERIAL = 25_569L;

	public static double convertMillisToSytalinDate(long millis) {
		long local = millis + TimeZone.getDefault().getOffset(millis);
		return local / DAY_MILLIS + EPOCH_SERIAL;
	}

	public static long convertSytalinDateToMillis(double serial) {
		long local = Math.round((serial - EPOCH_SERIAL) * DAY_MILLIS);
		TimeZone zone = TimeZone.getDefault();
		long guess = local - zone.getOffset(local);
		return local - zone.getOffset(guess);
	}

	public static void setStartOfDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}
}
