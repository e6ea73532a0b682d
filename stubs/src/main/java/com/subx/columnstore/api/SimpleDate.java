package com.subx.columnstore.api;

/** Stand-in for the maker's column store SimpleDate (com.subx.columnstore.api): a date as year, 0-based month, 0-based day and 0-based day of week (Sunday = 0), packed in one int. */

import java.io.Serializable;
import java.util.Calendar;

public final class SimpleDate implements Comparable<SimpleDate>, Serializable {
	private static final long serialVersionUID = 1L;

	private final int code;

	private SimpleDate(int code) {
		this.code = code;
	}

	public static SimpleDate create(int code) {
		return new SimpleDate(code);
	}

	public static SimpleDate create(int year, int month, int day, int dayOfWeek) {
		return new SimpleDate(((year * 16 + month) * 32 + day) * 8 + dayOfWeek);
	}

	public static SimpleDate create(Calendar calendar) {
		return create(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH) - 1,
				calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
	}

	public int getCode() {
		return code;
	}

	public int getYear() {
		return code / (8 * 32 * 16);
	}

	public int getMonth() {
		return code / (8 * 32) % 16;
	}

	public int getDay() {
		return code / 8 % 32;
	}

	public int getDayOfWeek() {
		return code % 8;
	}

	@Override
	public int compareTo(SimpleDate other) {
		return Integer.compare(code, other.code);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SimpleDate && ((SimpleDate) obj).code == code;
	}

	@Override
	public int hashCode() {
		return code;
	}

	@Override
	public String toString() {
		return String.format("%04d-%02d-%02d", getYear(), getMonth() + 1, getDay() + 1);
	}
}
