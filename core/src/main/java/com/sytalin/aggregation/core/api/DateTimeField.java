/*
 * Lists the date and time components a value can be split into, each with a localized label and an
 * integer multiplier. isMutuallyExclusive uses the multiplier to treat fields that share one as
 * alternatives, such as Month, Month2d, MonthName and MonthShortName. isTimeField and isDateField
 * sort the constants into time and date groups.
 */
package com.sytalin.aggregation.core.api;

public enum DateTimeField {
	Year(Messages.getString("DateTimeField_Year"), 10000),
	ShortYear(Messages.getString("DateTimeField_ShortYear"), 10000),
	Month(Messages.getString("DateTimeField_Month"), 13),
	Month2d(Messages.getString("DateTimeField_Month2d"), 13),
	MonthName(Messages.getString("DateTimeField_MonthName"), 13),
	MonthShortName(Messages.getString("DateTimeField_ShortMonthName"), 13),
	Week(Messages.getString("DateTimeField_Week"), 54),
	Day(Messages.getString("DateTimeField_Day"), 32),
	Day2d(Messages.getString("DateTimeField_Day2d"), 32),
	DayOfYear(Messages.getString("DateTimeField_DOY"), 366),
	DayOfWeek(Messages.getString("DateTimeField_DOW"), 8),
	DayOfWeekName(Messages.getString("DateTimeField_DayName"), 8),
	DayOfWeekShortName(Messages.getString("DateTimeField_ShortDayName"), 8),
	Hour(Messages.getString("DateTimeField_Hour"), 24),
	Hour2d(Messages.getString("DateTimeField_Hour2d"), 24),
	Minute(Messages.getString("DateTimeField_Minute"), 60),
	Second(Messages.getString("DateTimeField_Second"), 60),
	Millisecond(Messages.getString("DateTimeField_Millisecond"), 1000),
	Microsecond(Messages.getString("DateTimeField_Microsecond"), 1000000);

	private int multiplier;
	private String label;

	DateTimeField(String label, int multiplier) {
		this.label = label;
		this.multiplier = multiplier;
	}

	public int multiplier() {
		return multiplier;
	}

	public boolean isMutuallyExclusive(DateTimeField field) {
		// Equal multipliers mark alternatives, except that Minute and Second share 60 yet may be
		// combined. Hour with Hour2d gives 24 == 24, so true; Year with ShortYear also gives true;
		// Minute with Second gives false; Minute with Minute gives true, through the this == field
		// test.
		return this.multiplier == field.multiplier && (this == field || (this != Minute && this != Second));
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * Week and the day-of-week fields are in neither this group nor the date group, so both checks
	 * return false for them.
	 */
	public boolean isTimeField() {
		switch (this) {
			case Hour:
			case Hour2d:
			case Minute:
			case Second:
			case Millisecond:
			case Microsecond:
				return true;
			default:
				return false;
		}
	}

	public boolean isDateField() {
		switch (this) {
			case Year:
			case ShortYear:
			case Month:
			case Month2d:
			case MonthName:
			case MonthShortName:
			case Day:
			case Day2d:
			case DayOfYear:
				return true;
			default:
				return false;
		}
	}
}
