/*
 * Supplies MySQL-specific SQL fragments through the ISQLDialect methods: date-part templates with
 * a {0} placeholder, LIMIT select patterns, per-type lists of aggregation functions and the cast
 * type name for integers. Date-part values read back are turned into display text using one
 * DateFormatSymbols instance per dialect object. Anything without a MySQL rule, such as default
 * date formatting, the base aggregation functions and qualifier text, goes to
 * GenericSQL92Dialect's static members. The four statistical function definitions are built once,
 * from localized labels, in the static initializer.
 */
package com.sytalin.aggregation.core.internal.sql.dialect;

import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.sql.FunctionDefinition;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;
import com.subx.general.core.iapi.Printf;
import com.subx.general.data.core.api.DataType;

import java.text.DateFormatSymbols;
import java.util.Map;

/**
 * Encapsulates the MySQL specific dialect.
 */
public class MySQLDialect implements ISQLDialect {

	/**
	 * Symbols of the default locale when the dialect is created, used here for weekday names and
	 * passed to the generic formatter for the other fields.
	 */
	DateFormatSymbols symbols = DateFormatSymbols.getInstance();
	private static FunctionDefinition sStdDevPop, sStdDevSamp, sVarPop, sVarSamp;

	static {
		sStdDevPop = new FunctionDefinition(
		Messages.getString("MySQLDialect_StdDevPLabel"), //$NON-NLS-1$
		"STDDEV_POP", DataType.Double); //$NON-NLS-1$

		sStdDevSamp = new FunctionDefinition(
		Messages.getString("MySQLDialect_StdDevLabel"), //$NON-NLS-1$
		"STDDEV_SAMP", DataType.Double); //$NON-NLS-1$

		sVarPop = new FunctionDefinition(
		Messages.getString("MySQLDialect_VarPLabel"), //$NON-NLS-1$
		"VAR_POP", DataType.Double); //$NON-NLS-1$

		sVarSamp = new FunctionDefinition(
		Messages.getString("MySQLDialect_VarLabel"), //$NON-NLS-1$
		"VAR_SAMP", DataType.Double); //$NON-NLS-1$
	}

	public MySQLDialect() {
	}

	public boolean useAliasesInGroupBy() {
		return true;
	}

	/**
	 * {0} receives the rest of the query after the SELECT keyword and {1} the row count, because
	 * MySQL puts LIMIT at the end of the statement.
	 */
	public String getLimitSelectPattern(boolean distinct) {
		if (distinct)
			return "SELECT DISTINCT {0} LIMIT {1}"; //$NON-NLS-1$
		else
			return "SELECT {0} LIMIT {1}"; //$NON-NLS-1$
	}

	public DateTimeField[] getAvailableDateFields() {
		return DateTimeField.values();
	}

	public String generateDatePartSQL(DateTimeField datePart, String fieldName) {
		String sql = null;
		switch (datePart) {
			case Year:
			case ShortYear:
				sql = "year({0})"; //$NON-NLS-1$
				break;
			case Month:
			case Month2d:
			case MonthName:
			case MonthShortName:
				sql = "month({0})"; //$NON-NLS-1$
				break;
			case Week:
				sql = "weekofyear({0})"; //$NON-NLS-1$
				break;
			case Day:
			case Day2d:
				sql = "day({0})"; //$NON-NLS-1$
				break;
			case DayOfYear:
				sql = "dayofyear({0})"; //$NON-NLS-1$
				break;
			case DayOfWeek:
			case DayOfWeekName:
			case DayOfWeekShortName:
				sql = "dayofweek({0})"; //$NON-NLS-1$
				break;
			case Hour:
			case Hour2d:
				sql = "hour({0})"; //$NON-NLS-1$
				break;
			case Minute:
				sql = "minute({0})"; //$NON-NLS-1$
				break;
			case Second:
				sql = "second({0})"; //$NON-NLS-1$
				break;
			// milliseconds are derived from the microsecond part
			case Millisecond:
				// MySQL's / operator yields a fraction, so a microsecond part of 123456 gives
				// 123.456.
				sql = "microsecond({0})/1000"; //$NON-NLS-1$
				break;
			case Microsecond:
				sql = "microsecond({0})"; //$NON-NLS-1$
				break;
			// getAvailableDateFields offers every DateTimeField constant, so any constant added to
			// the enum reaches this exception until it gets a case above.
			default:
				throw new IllegalArgumentException(
				"Unknown date field " + datePart); //$NON-NLS-1$
		}
		// Fills {0} with the field expression, so Year with t.created gives year(t.created).
		return Printf.format(sql, fieldName);
	}

	public String getFormattedDateValue(DateTimeField dtf, int data) {
		String result = null;
		switch (dtf) {
			case Week:
				result = Integer.toString(data);
				break;

			case DayOfYear:
				result = Integer.toString(data);
				break;

			case DayOfWeek:
				result = Integer.toString(data);
				break;

			case DayOfWeekName:
				// MySQL's dayofweek counts from 1 for Sunday to 7 for Saturday, the same numbering
				// as the Calendar-based indexes of getWeekdays, so data is used unshifted; a value
				// above 7 throws ArrayIndexOutOfBoundsException.
				result = symbols.getWeekdays()[data];
				break;

			case DayOfWeekShortName:
				result = symbols.getShortWeekdays()[data];
				break;

			case Millisecond:
				result = Integer.toString(data);
				break;

			case Microsecond:
				result = Integer.toString(data);
				break;

			default:
				result = GenericSQL92Dialect.getDefaultFormattedDateValue(dtf,
				data, symbols);
		}
		return result;
	}

	/**
	 * Standard deviation and variance are offered only for Double and Integer, while strings and
	 * dates get count, distinct count, min and max; each call builds a new array.
	 */
	public FunctionDefinition[] getAvailableAggregationFunctions(DataType type) {
		switch(type) {
		case Double:
		case Integer:
			return new FunctionDefinition[] { GenericSQL92Dialect.sSum, GenericSQL92Dialect.sAvg,
			GenericSQL92Dialect.sCount, GenericSQL92Dialect.sCountDistinct, GenericSQL92Dialect.sMin,
			GenericSQL92Dialect.sMax, sStdDevSamp, sStdDevPop,
			sVarSamp, sVarPop };

		case String:
			return new FunctionDefinition[] { GenericSQL92Dialect.sCount, GenericSQL92Dialect.sCountDistinct,
			GenericSQL92Dialect.sMin, GenericSQL92Dialect.sMax };

		case DateTime:
		case Date:
			return new FunctionDefinition[] { GenericSQL92Dialect.sMax, GenericSQL92Dialect.sMin,
			GenericSQL92Dialect.sCount, GenericSQL92Dialect.sCountDistinct };
		}

		// Any other DataType, which has no case in the switch, yields an empty list.
		return new FunctionDefinition[0];
	}

	public String getTestSQL() {
		return "SELECT 1"; //$NON-NLS-1$
	}

	public String getFunctionSyntax(String functionName) {
		return functionName + "({0})"; //$NON-NLS-1$
	}

	public String getIntegerCastTypeName() {
		return "UNSIGNED"; //$NON-NLS-1$
	}

	public String getQualifierString(XComparatorQualifierTerm qualifier,
	Map<? extends XSQLAggregationTable, String> aliases) {
		return GenericSQL92Dialect.getDefaultQualifierString(qualifier, aliases);
	}

	public boolean canAutoSummarize() {
		return true;
	}

}
