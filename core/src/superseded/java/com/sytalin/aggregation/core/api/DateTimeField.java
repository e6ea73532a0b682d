/*
 * Enumerates the parts that a date or time value can be split into. Each part carries a localized
 * label, which toString returns, and a multiplier. Parts sharing a multiplier are treated as
 * alternatives by isMutuallyExclusive. isTimeField separates clock parts from calendar parts.
 */
package com.sytalin.aggregation.core.api;

public enum DateTimeField
{
	Year( Messages.getString( "DateTimeField_Year" ), 10000 ), //$NON-NLS-1$
	ShortYear( Messages.getString( "DateTimeField_ShortYear" ), 10000 ), //$NON-NLS-1$
	Month( Messages.getString( "DateTimeField_Month" ), 13 ), //$NON-NLS-1$
	Month2d( Messages.getString( "DateTimeField_Month2d" ), 13 ), //$NON-NLS-1$
	MonthName( Messages.getString( "DateTimeField_MonthName" ), 13 ), //$NON-NLS-1$
	MonthShortName( Messages.getString( "DateTimeField_ShortMonthName" ), 13 ), //$NON-NLS-1$
	Week( Messages.getString( "DateTimeField_Week" ), 54 ), //$NON-NLS-1$
	Day( Messages.getString( "DateTimeField_Day" ), 32 ), //$NON-NLS-1$
	Day2d( Messages.getString( "DateTimeField_Day2d" ), 32 ), //$NON-NLS-1$
	DayOfYear( Messages.getString( "DateTimeField_DOY" ), 366 ), //$NON-NLS-1$
	DayOfWeek( Messages.getString( "DateTimeField_DOW" ), 8 ), //$NON-NLS-1$
	DayOfWeekName( Messages.getString( "DateTimeField_DayName" ), 8 ), //$NON-NLS-1$
	DayOfWeekShortName( Messages.getString( "DateTimeField_ShortDayName" ), 8 ), //$NON-NLS-1$

	Hour( Messages.getString( "DateTimeField_Hour" ), 24 ), //$NON-NLS-1$
	Hour2d( Messages.getString( "DateTimeField_Hour2d" ), 24 ), //$NON-NLS-1$
	Minute( Messages.getString( "DateTimeField_Minute" ), 60 ), //$NON-NLS-1$
	Second( Messages.getString( "DateTimeField_Second" ), 60 ), //$NON-NLS-1$
	Millisecond( Messages.getString( "DateTimeField_Millisecond" ), 1000 ), //$NON-NLS-1$
	Microsecond( Messages.getString( "DateTimeField_Microsecond" ), 1000000 ); //$NON-NLS-1$

	/**
	 * Grouping key for isMutuallyExclusive: parts that share it count as alternatives to each
	 * other.
	 */
	private int multiplier;
	private String label;

	private DateTimeField( final String pLabel, final int pMultiplier )
	{
		label = pLabel;
		multiplier = pMultiplier;
	}

	public int multiplier()
	{
		return multiplier;
	}

	public boolean isMutuallyExclusive( final DateTimeField pField )
	{
		// Equal multipliers make parts alternatives: Month and MonthName (both 13) clash, as do
		// Year and ShortYear (10000). Minute and Second share 60 but are different parts, so for
		// them only identity counts. Minute against Second gives false both ways, while Minute
		// against Minute gives true.
		if ( multiplier == pField.multiplier && ( this == pField || ( this != Minute && this != Second ) ) )
			return true;
		return false;
	}

	@Override
	public String toString()
	{
		return label;
	}

	/**
	 * Only the six clock parts, from Hour down to Microsecond, return true; every calendar part
	 * falls through to false.
	 */
	public boolean isTimeField()
	{
		switch ( this )
		{
			case Hour:
			case Hour2d:
			case Minute:
			case Second:
			case Millisecond:
			case Microsecond:
				return true;
		}
		return false;
	}
}
