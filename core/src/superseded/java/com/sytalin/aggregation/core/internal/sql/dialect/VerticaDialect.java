/*
 * Builds Vertica SQL: SELECT patterns ending in a LIMIT clause, date_part expressions for date
 * fields, display text for integer date values, and the aggregates offered per data type. Its date
 * field list swaps the Transact-SQL DayOfYear and Millisecond for Week and Microsecond, and
 * generateDatePartSQL throws for the two it leaves out. Weekday names come from the default-locale
 * symbols read in the constructor.
 */
package com.sytalin.aggregation.core.internal.sql.dialect;

import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.sql.FunctionDefinition;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.subx.general.core.iapi.Printf;
import com.subx.general.data.core.api.DataType;

import java.text.DateFormatSymbols;

/**
 * Specific implementation for Vertica database.
 * 
 */
public class VerticaDialect extends GenericSQL92Dialect implements ISQLDialect {
	DateFormatSymbols symbols;
	public VerticaDialect() {
		symbols = DateFormatSymbols.getInstance();
	}
	
	/* (non-Javadoc)
	 * @see com.sytalin.aggregation.core.api.sql.ISQLDialect#useAliasesInGroupBy()
	 */
	@Override
	public boolean useAliasesInGroupBy() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.sytalin.aggregation.core.api.sql.ISQLDialect#getLimitSelectPattern()
	 */
	@Override
	public String getLimitSelectPattern(boolean distinct) {
		// Unlike the Transact-SQL patterns, the second argument is used, as a trailing LIMIT; for
		// example, 10 gives SELECT {0} LIMIT 10.
		if(distinct) {
			return "SELECT DISTINCT {0} LIMIT {1}"; //$NON-NLS-1$
		}
		else {
			return "SELECT {0} LIMIT {1}"; //$NON-NLS-1$
		}
	}

	/* (non-Javadoc)
	 * @see com.sytalin.aggregation.core.api.sql.ISQLDialect#getAvailableDateFields()
	 */
	@Override
	public DateTimeField[] getAvailableDateFields() {
		// Seventeen fields are listed, matching exactly the cases generateDatePartSQL maps.
		return new DateTimeField[] {
			DateTimeField.Year,
			DateTimeField.ShortYear,
			DateTimeField.Month,
			DateTimeField.Month2d,
			DateTimeField.MonthName,
			DateTimeField.MonthShortName,
			DateTimeField.Week,
			DateTimeField.Day,
			DateTimeField.Day2d,
			DateTimeField.DayOfWeek,
			DateTimeField.DayOfWeekName,
			DateTimeField.DayOfWeekShortName,
			DateTimeField.Hour,
			DateTimeField.Hour2d,
			DateTimeField.Minute,
			DateTimeField.Second,
			DateTimeField.Microsecond};
	}

	/* (non-Javadoc)
	 * @see com.sytalin.aggregation.core.api.sql.ISQLDialect#generateDatePartSQL(com.sytalin.aggregation.core.api.DateTimeField, java.lang.String)
	 */
	@Override
	public String generateDatePartSQL(DateTimeField datePart, String fieldName) {
		String part;
		// Unit names are upper case, and Microsecond maps to MICROSECONDS; DayOfYear, Millisecond
		// and any other unlisted constant throw.
		switch(datePart) {
			case Year:
			case ShortYear:
				part = "YEAR"; //$NON-NLS-1$
				break;
			case Month:
			case Month2d:
			case MonthName:
			case MonthShortName:
				part = "MONTH"; //$NON-NLS-1$
				break;
			case Week:
				part = "WEEK"; //$NON-NLS-1$
				break;
			case Day:
			case Day2d:
				part = "DAY"; //$NON-NLS-1$
				break;
			case DayOfWeek:
			case DayOfWeekName:
			case DayOfWeekShortName:
				part = "DOW"; //$NON-NLS-1$
				break;
			case Hour:
			case Hour2d:
				part = "HOUR"; //$NON-NLS-1$
				break;
			case Minute:
				part = "MINUTE"; //$NON-NLS-1$
				break;
			case Second:
				part = "SECOND"; //$NON-NLS-1$
				break;
			case Microsecond:
				part = "MICROSECONDS"; //$NON-NLS-1$
				break;
			default:
				throw new IllegalArgumentException("Unsupported date field " + datePart); //$NON-NLS-1$
		}
		// The pattern puts doubled single quotes around the unit, while the Transact-SQL form
		// leaves the unit bare.
		return Printf.format("date_part(''{0}'', {1})", part, fieldName); //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see com.sytalin.aggregation.core.api.sql.ISQLDialect#getFormattedDateValue(com.sytalin.aggregation.core.api.DateTimeField, int)
	 */
	@Override
	public String getFormattedDateValue(DateTimeField dtf, int value) {
		String result;
		switch(dtf) {
			case Week:
				result = Integer.toString(value);
				break;
			case DayOfWeek:
				result = Integer.toString(value);
				break;
			case DayOfWeekName:
				// The value is shifted by one before indexing because DateFormatSymbols keeps
				// Sunday at index 1: 0 gives Sunday, 6 gives Saturday, and 7 or above throws
				// ArrayIndexOutOfBoundsException.
				result = symbols.getWeekdays()[value+1];
				break;
			case DayOfWeekShortName:
				result = symbols.getShortWeekdays()[value+1];
				break;
			case Microsecond:
				result = Integer.toString(value);
				break;
			default:
				// DayOfYear and Millisecond have no case here and also go to the inherited helper.
				result = getDefaultFormattedDateValue(dtf, value, symbols);
		}
		return result;
	}
	
	@Override
	public FunctionDefinition[] getAvailableAggregationFunctions(DataType type) {
		// Count distinct is offered for every listed type, and numeric types add the four
		// statistical functions below; unlisted types get an empty array.
		switch(type) {
			case String:
				return new FunctionDefinition[] {sCount, sCountDistinct, sMin, sMax};
			case Integer:
			case Double:
				return new FunctionDefinition[] {sSum, sAvg, sCount, sCountDistinct, sMin, sMax, sStdDevSamp, sStdDevPop, sVarSamp, sVarPop};
			case Date:
			case DateTime:
				return new FunctionDefinition[] {sMax, sMin, sCount, sCountDistinct};
			default:
				return new FunctionDefinition[] {};
		}
	}
	
	/**
	 * These are private definitions with Vertica function names, built once at class load with
	 * labels looked up by key and a Double result type.
	 */
	private static FunctionDefinition sStdDevPop = new FunctionDefinition(Messages.getString("VerticaDialect_StdDevPLabel"), "STDDEV_POP", DataType.Double); //$NON-NLS-1$ //$NON-NLS-2$
	private static FunctionDefinition sStdDevSamp = new FunctionDefinition(Messages.getString("VerticaDialect_StdDevLabel"), "STDDEV_SAMP", DataType.Double); //$NON-NLS-1$ //$NON-NLS-2$
	private static FunctionDefinition sVarPop = new FunctionDefinition(Messages.getString("VerticaDialect_VarPLabel"), "VAR_POP", DataType.Double); //$NON-NLS-1$ //$NON-NLS-2$
	private static FunctionDefinition sVarSamp = new FunctionDefinition(Messages.getString("VerticaDialect_VarLabel"), "VAR_SAMP", DataType.Double); //$NON-NLS-1$ //$NON-NLS-2$
}
