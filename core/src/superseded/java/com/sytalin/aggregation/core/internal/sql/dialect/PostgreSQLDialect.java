/*
 * Generates PostgreSQL SQL through ISQLDialect without inheriting from the generic dialect: date
 * parts are read with extract(), and LIMIT patterns and integer casts follow PostgreSQL. Each
 * numeric, string or date type gets its own list of aggregates. The function definitions are
 * lowercase ones of its own, built in a static initializer, but the class still borrows
 * GenericSQL92Dialect's static helpers for default date formatting and qualifier text. Weekday
 * numbers from extract(DOW) are shifted by one before lookup in the default locale's
 * DateFormatSymbols.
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
 * Encapsulates the PostgreSQL specific dialect.
 */
public class PostgreSQLDialect implements ISQLDialect {

	DateFormatSymbols symbols = DateFormatSymbols.getInstance();
	/**
	 * sum, min and max are created with a null data type, unlike count, avg and the statistics,
	 * which name Integer or Double.
	 */
	private static FunctionDefinition sSum, sCount, sCountDistinct, sAvg, sMin,
	sMax, sStdDev, sVariance;

	static {
		sSum = new FunctionDefinition(
		Messages.getString("PostgreSQLDialect_SumLabel"), //$NON-NLS-1$
		"sum", null); //$NON-NLS-1$

		sCount = new FunctionDefinition(
		Messages.getString("PostgreSQLDialect_CountLabel"), //$NON-NLS-1$
		"count", DataType.Integer); //$NON-NLS-1$

		// The explicit pattern is needed because getFunctionSyntax would turn the name into count
		// distinct({0}); with this pattern a column col becomes count(distinct col).
		sCountDistinct = new FunctionDefinition(Messages.getString("PostgreSQLDialect_CountDistinctLabel"), //$NON-NLS-1$
		"count distinct", "count(distinct {0})", DataType.Integer); //$NON-NLS-1$ //$NON-NLS-2$

		sAvg = new FunctionDefinition(
		Messages.getString("PostgreSQLDialect_AvgLabel"), "avg", //$NON-NLS-1$ //$NON-NLS-2$
		DataType.Double);
		sMin = new FunctionDefinition(
		Messages.getString("PostgreSQLDialect_MinLabel"), "min", null); //$NON-NLS-1$ //$NON-NLS-2$
		sMax = new FunctionDefinition(
		Messages.getString("PostgreSQLDialect_MaxLabel"), "max", null); //$NON-NLS-1$ //$NON-NLS-2$

		sStdDev = new FunctionDefinition(
		Messages.getString("PostgreSQLDialect_StdDevLabel"), //$NON-NLS-1$
		"stddev", DataType.Double); //$NON-NLS-1$

		sVariance = new FunctionDefinition(
		Messages.getString("PostgreSQLDialect_VarLabel"), //$NON-NLS-1$
		"variance", DataType.Double); //$NON-NLS-1$
	}

	public PostgreSQLDialect() {
	}

	public DateTimeField[] getAvailableDateFields() {
		return DateTimeField.values();
	}

	public String generateDatePartSQL(DateTimeField datePart, String fieldName) {
		String sql = null;
		switch (datePart) {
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
			case Week:
				sql = "extract(WEEK from {0})"; //$NON-NLS-1$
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
				// PostgreSQL's DOW runs from 0 for Sunday to 6 for Saturday, which
				// getFormattedDateValue shifts by one.
				sql = "extract(DOW from {0})"; //$NON-NLS-1$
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
				// extract(MILLISECONDS) includes the whole seconds, so 12.345678 seconds gives
				// 12345.678; floor and cast then give 12345, and % 1000 keeps 345.
				sql = "(cast(floor(extract(MILLISECONDS from {0})) as integer) % 1000)"; //$NON-NLS-1$
				break;
			case Microsecond:
				// extract(MICROSECONDS) also includes the whole seconds, so 12.345678 seconds
				// gives 12345678, with no modulus applied.
				sql = "extract(MICROSECONDS from {0})"; //$NON-NLS-1$
				break;
			default:
				// Reached by any DateTimeField constant without a case above, even though
				// getAvailableDateFields offers them all.
				throw new IllegalArgumentException(
				"Unsupported date field " + datePart); //$NON-NLS-1$
		}
		// Fills {0}, so Week with t.created gives extract(WEEK from t.created).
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
				// Adding one maps DOW onto the Calendar-based indexes of getWeekdays: 0 (Sunday)
				// reads index 1 and 6 (Saturday) reads index 7, and a value above 6 throws
				// ArrayIndexOutOfBoundsException.
				result = symbols.getWeekdays()[data + 1];
				break;

			case DayOfWeekShortName:
				result = symbols.getShortWeekdays()[data + 1];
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

	public String getLimitSelectPattern(boolean distinct) {
		if (distinct)
			return "SELECT DISTINCT {0} LIMIT {1}"; //$NON-NLS-1$
		else
			return "SELECT {0} LIMIT {1}"; //$NON-NLS-1$
	}

	public boolean useAliasesInGroupBy() {
		return true;
	}

	/**
	 * stddev and variance are offered only for Double and Integer, while strings and dates get
	 * count, distinct count, min and max; each call builds a new array.
	 */
	public FunctionDefinition[] getAvailableAggregationFunctions(DataType type) {
		switch(type) {
		case Double:
		case Integer:
			return new FunctionDefinition[] { sSum, sAvg, sCount,
			sCountDistinct, sMin, sMax, sStdDev, sVariance };

		case String:
			return new FunctionDefinition[] { sCount, sCountDistinct,
			sMin, sMax };

		case DateTime:
		case Date:
			return new FunctionDefinition[] { sMax, sMin, sCount,
			sCountDistinct };
		}

		// else we can't do anything for these.
		return new FunctionDefinition[0];
	}

	public String getTestSQL() {
		return "SELECT 1"; //$NON-NLS-1$
	}

	public String getFunctionSyntax(String functionName) {
		return functionName + "({0})"; //$NON-NLS-1$
	}

	public String getIntegerCastTypeName() {
		// PostgreSQL names its integer cast target INTEGER, where the MySQL dialect returns
		// UNSIGNED.
		return "INTEGER"; //$NON-NLS-1$
	}

	public String getQualifierString(XComparatorQualifierTerm qualifier,
	Map<? extends XSQLAggregationTable, String> aliases) {
		return GenericSQL92Dialect.getDefaultQualifierString(qualifier, aliases);
	}

	public boolean canAutoSummarize() {
		return true;
	}
}
