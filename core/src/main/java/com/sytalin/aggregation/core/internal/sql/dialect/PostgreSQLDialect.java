/*
 * Renders aggregation queries in PostgreSQL syntax, implementing the dialect interface directly
 * rather than extending the SQL-92 base. Each date part becomes an extract(... from col)
 * expression. Integers read back from those expressions become text, with weekday names shifted to
 * fit PostgreSQL's zero-based day numbering. Each column type gets its aggregate list, taken from
 * PostgreSQL definitions held in static fields. Row limits use LIMIT, and casts to whole numbers
 * use INTEGER.
 */
package com.sytalin.aggregation.core.internal.sql.dialect;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.sql.FunctionDefinition;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.subx.general.data.core.api.DataType;

import java.text.DateFormatSymbols;
import java.text.MessageFormat;

/**
 * A dialect for PostgreSQL
 *
 */
public class PostgreSQLDialect implements ISQLDialect {

	/**
	 * Default-locale symbols captured at construction; getFormattedDateValue indexes its weekday
	 * arrays.
	 */
	DateFormatSymbols symbols = DateFormatSymbols.getInstance();

	@Override
	public DateTimeField[] getAvailableDateFields() {
		return DateTimeField.values();
	}

	@Override
	public String generateDatePartSQL(DateTimeField datePart, String fieldName) {

		String pattern;
		// Name and two-digit variants share the numeric expression of their base field; only
		// formatting tells them apart.
		switch (datePart) {
		case Year:
		case ShortYear:
			pattern = "extract(year from {0})";
			break;
		case Month:
		case Month2d:
		case MonthName:
		case MonthShortName:
			pattern = "extract(month from {0})";
			break;
		case Day:
		case Day2d:
			pattern = "extract(day from {0})";
			break;
		case Hour:
		case Hour2d:
			pattern = "extract(hour from {0})";
			break;
		case Minute:
			pattern = "extract(minute from {0})";
			break;
		case Second:
			pattern = "extract(second from {0})";
			break;
		case DayOfWeek:
		case DayOfWeekName:
		case DayOfWeekShortName:
			// PostgreSQL's DOW numbers Sunday 0 through Saturday 6, which getFormattedDateValue
			// must offset before indexing weekday names.
			pattern = "extract(DOW from {0})";
			break;
		case DayOfYear:
			pattern = "extract(DOY from {0})";
			break;
		case Week:
			pattern = "extract(WEEK from {0})";
			break;
		case Millisecond:
			// extract(MILLISECONDS) returns the seconds field times 1000 including the fraction,
			// so floor, cast and modulo 1000 keep only the part within the second: 12.345678 s
			// gives 12345.678, then 12345, then 345.
			pattern = "(cast(floor(extract(MILLISECONDS from {0})) as integer) % 1000)";
			break;
		case Microsecond:
			pattern = "extract(MICROSECONDS from {0})";
			break;
		default:
			throw new IllegalArgumentException("Unsupported date field " + datePart);
		}
		return MessageFormat.format(pattern, fieldName);
	}

	@Override
	public String getFormattedDateValue(DateTimeField dtf, int value) {

		String result;
		switch (dtf) {
		case DayOfWeek:
			result = Integer.toString(value);
			break;
		case DayOfWeekName:
			// Adds one because getWeekdays() puts Sunday at index 1 while DOW returns 0 for
			// Sunday; e.g. 0 gives index 1, Sunday in an English locale.
			result = symbols.getWeekdays()[value + 1];
			break;
		case DayOfWeekShortName:
			result = symbols.getShortWeekdays()[value + 1];
			break;
		case DayOfYear:
			result = Integer.toString(value);
			break;
		case Week:
			result = Integer.toString(value);
			break;
		case Millisecond:
			result = Integer.toString(value);
			break;
		case Microsecond:
			result = Integer.toString(value);
			break;
		default:
			// All other fields use the shared SQL-92 formatting with this instance's symbols.
			return GenericSQL92Dialect.getDefaultFormattedDateValue(dtf, value, symbols);
		}
		return result;
	}

	@Override
	public LimitSyntax getLimitSyntax() {
		return LimitSyntax.LIMIT;
	}

	@Override
	public boolean useAliasesInGroupBy() {
		return true;
	}

	@Override
	public FunctionDefinition[] getAvailableAggregationFunctions(DataType type) {
		// Dates and strings get min, max and counts; Integer and Double also get sum, average,
		// stddev and variance; any other type gets an empty array.
		switch (type) {
		case Date:
		case DateTime:
			return new FunctionDefinition[] { sMax, sMin, sCount, sCountDistinct };
		case String:
			return new FunctionDefinition[] { sMax, sMin, sCount, sCountDistinct };
		case Integer:
		case Double:
			return new FunctionDefinition[] { sSum, sAvg, sCount, sCountDistinct, sMin, sMax, sStdDev, sVariance };
		default:
			return new FunctionDefinition[0];
		}
	}

	/**
	 * The (DataType) cast picks the constructor overload for a null result type; the same is done
	 * for min and max.
	 */
	private static FunctionDefinition sSum = new FunctionDefinition(AggregationFunction.SUM, "sum", (DataType) null);
	private static FunctionDefinition sCount = new FunctionDefinition(AggregationFunction.COUNT, "count",
			DataType.Integer);
	/**
	 * Supplies an explicit pattern, count(distinct {0}), because appending ({0}) to the label
	 * would not form valid SQL.
	 */
	private static FunctionDefinition sCountDistinct = new FunctionDefinition(AggregationFunction.COUNT_DISTINCT,
			"count distinct", "count(distinct {0})", DataType.Integer);
	private static FunctionDefinition sAvg = new FunctionDefinition(AggregationFunction.AVERAGE, "avg",
			DataType.Double);
	private static FunctionDefinition sMin = new FunctionDefinition(AggregationFunction.MIN, "min", (DataType) null);
	private static FunctionDefinition sMax = new FunctionDefinition(AggregationFunction.MAX, "max", (DataType) null);
	private static FunctionDefinition sStdDev = new FunctionDefinition(AggregationFunction.STD_DEV_SAMP, "stddev",
			DataType.Double);
	private static FunctionDefinition sVariance = new FunctionDefinition(AggregationFunction.VAR_SAMP, "variance",
			DataType.Double);

	@Override
	public String getFunctionSyntax(String functionName) {
		return functionName + "({0})";
	}

	@Override
	public String getIntegerCastTypeName() {
		// PostgreSQL casts to whole numbers with CAST(x AS INTEGER).
		return "INTEGER";
	}

	@Override
	public boolean canAutoSummarize() {
		return true;
	}
}
