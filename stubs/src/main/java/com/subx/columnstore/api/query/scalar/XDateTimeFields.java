package com.subx.columnstore.api.query.scalar;

/** Stand-in for the maker's column store XDateTimeFields (com.subx.columnstore.api.query.scalar): keeps the chosen fields of a date-time. */

import com.subx.columnstore.api.query.XExpression;
import com.subx.columnstore.internal.query.scalar.DateTimeFields;

public abstract class XDateTimeFields extends XExpression {
	public static final Factory cFactory = new Factory();

	public static class Factory {
		public XDateTimeFields create(XExpression value, boolean year, boolean month, boolean day, boolean dayOfWeek, boolean hour,
				boolean minute, boolean second, boolean millisecond) {
			return new DateTimeFields(value, year, month, day, dayOfWeek, hour, minute, second, millisecond);
		}
	}
}
