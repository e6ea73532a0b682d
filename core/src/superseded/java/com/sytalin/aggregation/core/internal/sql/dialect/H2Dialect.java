/*
 * Extends the SQL92 dialect for H2. It adds day-of-year, day-of-week and millisecond date parts, a
 * LIMIT clause in the select patterns, and four variance and standard-deviation aggregates for
 * numeric columns. Date-part SQL is fully restated here. Formatting handles only the added fields
 * and passes every other field to the inherited static helper.
 */
package com.sytalin.aggregation.core.internal.sql.dialect;

import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.sql.FunctionDefinition;
import com.subx.general.core.iapi.Printf;
import com.subx.general.data.core.api.DataType;

public class H2Dialect extends GenericSQL92Dialect
{

	/**
	 * Population and sample variants, all typed Double; they are offered only for Double and
	 * Integer columns.
	 */
	private static FunctionDefinition sStdDevPop = new FunctionDefinition(
			Messages.getString("H2Dialect_StdDevPLabel"), "STDDEV_POP", DataType.Double); //$NON-NLS-1$ //$NON-NLS-2$
	private static FunctionDefinition sStdDevSamp = new FunctionDefinition(
			Messages.getString("H2Dialect_StdDevLabel"), "STDDEV_SAMP", DataType.Double); //$NON-NLS-1$ //$NON-NLS-2$
	private static FunctionDefinition sVarPop = new FunctionDefinition(
			Messages.getString("H2Dialect_VarPLabel"), "VAR_POP", DataType.Double); //$NON-NLS-1$ //$NON-NLS-2$
	private static FunctionDefinition sVarSamp = new FunctionDefinition(
			Messages.getString("H2Dialect_VarLabel"), "VAR_SAMP", DataType.Double); //$NON-NLS-1$ //$NON-NLS-2$

	public DateTimeField[] getAvailableDateFields()
	{
		return new DateTimeField[] { DateTimeField.Year, DateTimeField.ShortYear, DateTimeField.Month,
				DateTimeField.Month2d, DateTimeField.MonthName, DateTimeField.MonthShortName, DateTimeField.Day,
				DateTimeField.Day2d, DateTimeField.DayOfYear, DateTimeField.DayOfWeek,
				DateTimeField.DayOfWeekName, DateTimeField.DayOfWeekShortName, DateTimeField.Hour, DateTimeField.Hour2d,
				DateTimeField.Minute, DateTimeField.Second, DateTimeField.Millisecond };
	}

	public String getLimitSelectPattern(boolean unique)
	{
		// The second placeholder follows LIMIT, so filling {0} with name and {1} with 10 gives
		// SELECT name LIMIT 10.
		if(unique)
		{
			return "SELECT DISTINCT {0} LIMIT {1}"; //$NON-NLS-1$
		}
		else
		{
			return "SELECT {0} LIMIT {1}"; //$NON-NLS-1$
		}
	}

	
	/**
	 * Restates the base mapping instead of delegating, so a change to a field shared with the base
	 * class must be made in both places.
	 */
	public String generateDatePartSQL(DateTimeField datePart, String fieldName)
	{
		String sql;
		switch (datePart)
		{
			case Year:
			case ShortYear:
				sql = "extract(year from {0})"; //$NON-NLS-1$
				break;
			case Month:
			case Month2d:
			case MonthName:
			case MonthShortName:
				sql = "extract(month from {0})"; //$NON-NLS-1$
				break;
			case Day:
			case Day2d:
				sql = "extract(day from {0})"; //$NON-NLS-1$
				break;
			case DayOfYear:
				sql = "extract(DOY from {0})"; //$NON-NLS-1$
				break;
			case DayOfWeek:
			case DayOfWeekName:
			case DayOfWeekShortName:
				// All three day-of-week fields read the same number here; getFormattedDateValue
				// decides whether it is shown as a number or a name.
				sql = "DAY_OF_WEEK({0})"; //$NON-NLS-1$
				break;
			case Hour:
			case Hour2d:
				sql = "extract(hour from {0})"; //$NON-NLS-1$
				break;
			case Minute:
				sql = "extract(minute from {0})"; //$NON-NLS-1$
				break;
			case Second:
				sql = "extract(second from {0})"; //$NON-NLS-1$
				break;
			case Millisecond:
				sql = "extract(MILLISECOND from {0})"; //$NON-NLS-1$
				break;
			default:
				throw new IllegalArgumentException(
						"Unsupported date field " + datePart); //$NON-NLS-1$
		}
		return Printf.format(sql, new Object[] { fieldName });
	}

	public String getFormattedDateValue(DateTimeField dtf, int value)
	{
		String out = null;
		switch (dtf)
		{
			// These fields show the raw number with no zero padding.
			case DayOfYear:
			case DayOfWeek:
			case Millisecond:
				out = Integer.toString(value);
				break;
			case DayOfWeekName:
				// No offset is applied, unlike months: Java's weekday arrays are indexed by
				// Calendar constants that start at 1 for Sunday, so value 1 gives Sunday.
				out = symbols.getWeekdays()[value];
				break;
			case DayOfWeekShortName:
				out = symbols.getShortWeekdays()[value];
				break;
			default:
				// Every other field, including the padded and month-name variants, uses the
				// inherited helper with this instance's locale symbols.
				out = getDefaultFormattedDateValue(dtf, value, symbols);
				break;
		}
		return out;
	}

	@Override
	public FunctionDefinition[] getAvailableAggregationFunctions(
			DataType dataType)
	{
		switch (dataType)
		{
			case String:
				return new FunctionDefinition[] { sCount, sCountDistinct, sMin, sMax };
			case Date:
			case DateTime:
				return new FunctionDefinition[] { sMax, sMin, sCount, sCountDistinct };
			case Double:
			case Integer:
				// String and date lists match the base class. Numeric columns also get the four
				// statistics, and here the counts come before AVG.
				return new FunctionDefinition[] { sSum, sCount, sCountDistinct, sAvg, sMin, sMax, sStdDevPop,
						sStdDevSamp, sVarPop, sVarSamp };
			default:
				return new FunctionDefinition[0];
		}
	}
}
