package com.subx.columnstore.api.query.scalar;

/** Stand-in for the maker's column store XDateFields (com.subx.columnstore.api.query.scalar): keeps the chosen fields of a date, as the int code of a SimpleDate. */

import com.subx.columnstore.api.SimpleDate;
import com.subx.columnstore.api.query.XExpression;

public class XDateFields extends XExpression {
	public static final Factory cFactory = new Factory();

	public static class Factory {
		public XDateFields create(XExpression value, boolean year, boolean month, boolean day, boolean dayOfWeek) {
			return new XDateFields(value, year, month, day, dayOfWeek);
		}
	}

	private final XExpression value;
	private final boolean year, month, day, dayOfWeek;

	private XDateFields(XExpression value, boolean year, boolean month, boolean day, boolean dayOfWeek) {
		this.value = value;
		this.year = year;
		this.month = month;
		this.day = day;
		this.dayOfWeek = dayOfWeek;
	}

	@Override
	public Object evaluate(int row) {
		SimpleDate d = (SimpleDate) value.evaluate(row);
		if (d == null)
			return null;
		return SimpleDate.create(year ? d.getYear() : 0, month ? d.getMonth() : 0, day ? d.getDay() : 0, dayOfWeek ? d.getDayOfWeek() : 0)
				.getCode();
	}
}
