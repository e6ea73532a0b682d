package com.subx.columnstore.api;

/** Stand-in for the maker's column store SimpleDateTime (com.subx.columnstore.api): calendar fields of a moment (0-based month, 1-based day, Calendar day of week). */

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public final class SimpleDateTime implements Comparable<SimpleDateTime>, Serializable {
	private static final long serialVersionUID = 1L;

	private final int year, month, day, dayOfWeek, hour, minute, second, millisecond;

	public SimpleDateTime(int year, int month, int day, int dayOfWeek, int hour, int minute, int second, int millisecond) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.dayOfWeek = dayOfWeek;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.millisecond = millisecond;
	}

	public static SimpleDateTime create(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return new SimpleDateTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_WEEK),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public int getDayOfWeek() {
		return dayOfWeek;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getSecond() {
		return second;
	}

	public int getMillisecond() {
		return millisecond;
	}

	public Date getDate() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day, hour, minute, second);
		c.set(Calendar.MILLISECOND, millisecond);
		return c.getTime();
	}

	private long key() {
		return ((((((long) year * 12 + month) * 32 + day) * 24 + hour) * 60 + minute) * 60 + second) * 1000 + millisecond;
	}

	@Override
	public int compareTo(SimpleDateTime other) {
		int result = Long.compare(key(), other.key());
		return result != 0 ? result : Integer.compare(dayOfWeek, other.dayOfWeek);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SimpleDateTime && compareTo((SimpleDateTime) obj) == 0;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(key()) * 31 + dayOfWeek;
	}

	@Override
	public String toString() {
		return String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d", year, month + 1, day, hour, minute, second, millisecond);
	}
}
