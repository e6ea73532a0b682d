/*
 * Builds the Transact-SQL forms of queries: SELECT patterns with no row limit, datepart
 * expressions for date fields, display text for integer date values, and the aggregate functions
 * offered per data type. Weekday names for that text come from the symbols read in the
 * constructor, and isLegalIdentifier decides whether a name can stay unquoted.
 */
package com.sytalin.aggregation.core.internal.sql.dialect;

import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.sql.FunctionDefinition;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.subx.general.core.iapi.Printf;
import com.subx.general.data.core.api.DataType;
import com.subx.jdbc.core.iapi.SQLUtilities;

import java.text.DateFormatSymbols;

/**
 * Common implementation for Transact-SQL databases.
 * 
 */
public class TransactSQLDialect extends GenericSQL92Dialect implements ISQLDialect {
	/**
	 * Weekday names for the default locale are fetched once in the constructor and indexed by
	 * getFormattedDateValue.
	 */
	DateFormatSymbols symbols;
	public TransactSQLDialect() {
		symbols = DateFormatSymbols.getInstance();
	}
	
	/* (non-Javadoc)
	 * @see com.sytalin.aggregation.core.api.sql.ISQLDialect#useAliasesInGroupBy()
	 */
	@Override
	public boolean useAliasesInGroupBy() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.sytalin.aggregation.core.api.sql.ISQLDialect#getLimitSelectPattern()
	 */
	@Override
	public String getLimitSelectPattern(boolean distinct) {
		// Neither pattern has a {1} placeholder, so any limit argument is dropped and only
		// DISTINCT varies; SQLServerDialect overrides this to add TOP.
		if(distinct) {
			return "SELECT DISTINCT {0}"; //$NON-NLS-1$
		}
		else {
			return "SELECT {0}"; //$NON-NLS-1$
		}
	}

	/* (non-Javadoc)
	 * @see com.sytalin.aggregation.core.api.sql.ISQLDialect#getAvailableDateFields()
	 */
	@Override
	public DateTimeField[] getAvailableDateFields() {
		// Seventeen fields are listed. Week is left out even though generateDatePartSQL maps it,
		// and Microsecond is absent because that method has no case for it.
		return new DateTimeField[] {
			DateTimeField.Year,
			DateTimeField.ShortYear,
			DateTimeField.Month,
			DateTimeField.Month2d,
			DateTimeField.MonthName,
			DateTimeField.MonthShortName,
			DateTimeField.Day,
			DateTimeField.Day2d,
			DateTimeField.DayOfWeek,
			DateTimeField.DayOfWeekName,
			DateTimeField.DayOfWeekShortName,
			DateTimeField.DayOfYear,
			DateTimeField.Hour,
			DateTimeField.Hour2d,
			DateTimeField.Minute,
			DateTimeField.Second,
			DateTimeField.Millisecond };
	}

	/*
	 * Checks whether the name can be used unquoted as a Transact-SQL identifier.
	 */
	protected boolean isLegalIdentifier(String name) {
		// Each character is checked in turn, and the first bad one returns false. isLetter and
		// isLetterOrDigit accept Unicode letters, so "2col" fails at index 0 while "my$col"
		// passes. A null name throws NullPointerException here.
		for(int ct = 0; ct < name.length(); ++ct) {
			char c = name.charAt(ct);
			if(ct == 0) {
				// first character must be a letter or underscore
				if(!Character.isLetter(c) && c != '_') {
					return false;
				}
			}
			else {
				// additional characters can be a letter, digit, underscore, @, $ or # 
				if(!Character.isLetterOrDigit(c) && c != '_' && c != '@' && c != '$' && c != '#') {
					return false;
				}
			}
		}
		// Names that pass the character rules are still refused if their upper-cased form is an
		// SQL keyword, so "select" returns false.
		if(SQLUtilities.getSQLKeywords().contains(name.toUpperCase())) {
			return false;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.sytalin.aggregation.core.api.sql.ISQLDialect#generateDatePartSQL(com.sytalin.aggregation.core.api.DateTimeField, java.lang.String)
	 */
	@Override
	public String generateDatePartSQL(DateTimeField datePart, String fieldName) {
		String part;
		// Several fields share one datepart unit and differ only in later formatting; for example,
		// MonthName on column d yields datepart(month, d).
		switch(datePart) {
			case Year:
			case ShortYear:
				part = "year"; //$NON-NLS-1$
				break;
			case Month:
			case Month2d:
			case MonthName:
			case MonthShortName:
				part = "month"; //$NON-NLS-1$
				break;
			case Week:
				part = "week"; //$NON-NLS-1$
				break;
			case Day:
			case Day2d:
				part = "day"; //$NON-NLS-1$
				break;
			case DayOfYear:
				part = "dayofyear"; //$NON-NLS-1$
				break;
			case DayOfWeek:
			case DayOfWeekName:
			case DayOfWeekShortName:
				part = "weekday"; //$NON-NLS-1$
				break;
			case Hour:
			case Hour2d:
				part = "hour"; //$NON-NLS-1$
				break;
			case Minute:
				part = "minute"; //$NON-NLS-1$
				break;
			case Second:
				part = "second"; //$NON-NLS-1$
				break;
			case Millisecond:
				part = "millisecond"; //$NON-NLS-1$
				break;
			// Microsecond, and any other constant without a case, reaches here.
			default:
				throw new IllegalArgumentException("Unsupported date field " + datePart); //$NON-NLS-1$
		}
		return Printf.format("datepart({0}, {1})", part, fieldName); //$NON-NLS-1$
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
			case DayOfYear:
				result = Integer.toString(value);
				break;
			case DayOfWeek:
				result = Integer.toString(value);
				break;
			case DayOfWeekName:
				// The value indexes the weekday arrays directly. DateFormatSymbols puts Sunday at
				// index 1 and leaves index 0 empty, so 1 gives Sunday and 7 gives Saturday, while
				// anything outside 0 to 7 throws ArrayIndexOutOfBoundsException.
				result = symbols.getWeekdays()[value];
				break;
			case DayOfWeekShortName:
				result = symbols.getShortWeekdays()[value];
				break;
			case Millisecond:
				result = Integer.toString(value);
				break;
			default:
				// Every field without its own case above, such as Year or Month, is formatted by
				// the inherited helper with the same symbols.
				result = getDefaultFormattedDateValue(dtf, value, symbols);
		}
		return result;
	}
	
	@Override
	public FunctionDefinition[] getAvailableAggregationFunctions(DataType type) {
		// Unlisted types get an empty array rather than null; strings and dates get count, min and
		// max but no sum or average.
		switch(type) {
			case String:
				return new FunctionDefinition[] {sCount, sMin, sMax};
			case Integer:
			case Double:
				return new FunctionDefinition[] {sSum, sCount, sAvg, sMin, sMax};
			case Date:
			case DateTime:
				return new FunctionDefinition[] {sMax, sMin, sCount};
			default:
				return new FunctionDefinition[] {};
		}
	}
}
