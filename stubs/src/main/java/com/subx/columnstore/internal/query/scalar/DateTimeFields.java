package com.subx.columnstore.internal.query.scalar;

/** Stand-in for the maker's column store DateTimeFields (com.subx.columnstore.internal.query.scalar): the XDateTimeFields expression; unchosen fields take 1970-01-01 00:00:00.000 (a chosen day of week without the day: the first such weekday of the month). */

import com.subx.columnstore.api.SimpleDateTime;
import com.subx.columnstore.api.query.XExpression;
import com.subx.columnstore.api.query.scalar.XDateTimeFields;

import java.sql.Timestamp;
import java.util.Calendar;

public class DateTimeFields extends XDateTimeFields {
	private final XExpression value;
	private final boolean year, month, day, dayOfWeek, hour, minute, second, millisecond;

	public DateTimeFields(XExpression value, boolean year, boolean month, boolean day, boolean dayOfWeek, boolean hour, boolean minute,
			boolean second, boolean millisecond) {
		this.value = value;
		this.year = year;
		this.month = month;
		this.day = day;
		this.dayOfWeek = dayOfWeek;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.millisecond = millisecond;
	}

	/** Reads the text of SimpleDateTime.toString() (yyyy-mm-dd hh:mm:ss[.fff]). */
	public static SimpleDateTime parse(String text) {
		return SimpleDateTime.create(Timestamp.valueOf(text.trim()));
	}

	@Override
	public Object evaluate(int row) {
		SimpleDateTime d = (SimpleDateTime) value.evaluate(row);
		if (d == null)
			return null;
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year ? d.getYear() : 1970, month ? d.getMonth() : 0, day ? d.getDay() : 1, hour ? d.getHour() : 0, minute ? d.getMinute() : 0,
				second ? d.getSecond() : 0);
		c.set(Calendar.MILLISECOND, millisecond ? d.getMillisecond() : 0);
		// a chosen day of week without the day moves to the first such weekday, so the value keeps it
		if (dayOfWeek && !day)
			c.add(Calendar.DAY_OF_MONTH, (d.getDayOfWeek() - c.get(Calendar.DAY_OF_WEEK) + 7) % 7);
		return SimpleDateTime.create(c.getTime());
	}
}
