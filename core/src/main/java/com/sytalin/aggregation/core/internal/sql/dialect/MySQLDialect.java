/*
 * Translates the aggregation engine's dialect-neutral requests into MySQL SQL. Date parts become
 * MySQL functions such as year() or dayofweek() wrapped around a column, and integers read back
 * from them become display text. Each column type gets its list of aggregate functions, shared
 * SQL-92 definitions plus four MySQL statistics functions. Weekday names come from the instance's
 * symbols, so the formatting relies on the numbering the generated SQL returns. Row limits use
 * LIMIT, and concatenation uses one CONCAT call.
 */
package com.sytalin.aggregation.core.internal.sql.dialect;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.sql.FunctionDefinition;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.subx.general.data.core.api.DataType;

import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MySQLDialect implements ISQLDialect {

	public boolean useAliasesInGroupBy() {
		return true;
	}

	@Override
	public LimitSyntax getLimitSyntax() {
		return LimitSyntax.LIMIT;
	}

	/**
	 * Built from the default locale when the dialect is constructed, so weekday names in
	 * getFormattedDateValue follow that locale.
	 */
	DateFormatSymbols symbols = DateFormatSymbols.getInstance();

	@Override
	public DateTimeField[] getAvailableDateFields() {
		return DateTimeField.values();
	}

	@Override
	public String generateDatePartSQL(DateTimeField datePart, String fieldName) {

		String pattern;
		// Several fields share one SQL expression, e.g. Month, Month2d, MonthName and
		// MonthShortName all query month(col); they differ only when getFormattedDateValue turns
		// the number into text.
		switch (datePart) {
		case Year:
		case ShortYear:
			pattern = "year({0})";
			break;
		case Month:
		case Month2d:
		case MonthName:
		case MonthShortName:
			pattern = "month({0})";
			break;
		case Week:
			pattern = "weekofyear({0})";
			break;
		case Day:
		case Day2d:
			pattern = "day({0})";
			break;
		case DayOfYear:
			pattern = "dayofyear({0})";
			break;
		case DayOfWeek:
		case DayOfWeekName:
		case DayOfWeekShortName:
			pattern = "dayofweek({0})";
			break;
		case Hour:
		case Hour2d:
			pattern = "hour({0})";
			break;
		case Minute:
			pattern = "minute({0})";
			break;
		case Second:
			pattern = "second({0})";
			break;
		case Millisecond:
			pattern = "microsecond({0})/1000";
			break;
		case Microsecond:
			pattern = "microsecond({0})";
			break;
		default:
			throw new IllegalArgumentException("Unknown date field " + datePart);
		}
		// MessageFormat inserts fieldName as given, without quoting, e.g. Week with created_at
		// gives weekofyear(created_at).
		return MessageFormat.format(pattern, fieldName);
	}

	@Override
	public String getFormattedDateValue(DateTimeField dtf, int value) {

		String result;
		switch (dtf) {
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
			// MySQL's dayofweek() numbers Sunday 1 through Saturday 7, which matches the layout of
			// getWeekdays() (index 0 is empty), so the value is used as the index directly; e.g. 2
			// gives Monday in an English locale.
			result = symbols.getWeekdays()[value];
			break;
		case DayOfWeekShortName:
			result = symbols.getShortWeekdays()[value];
			break;
		case Millisecond:
			result = Integer.toString(value);
			break;
		case Microsecond:
			result = Integer.toString(value);
			break;
		default:
			// The remaining fields (year, month, day, hour, minute and second variants) use the
			// shared SQL-92 formatting with this instance's symbols.
			return GenericSQL92Dialect.getDefaultFormattedDateValue(dtf, value, symbols);
		}
		return result;
	}

	@Override
	public FunctionDefinition[] getAvailableAggregationFunctions(DataType type) {
		// Dates and strings get only min, max and counts; Integer and Double also get sum, average
		// and the MySQL deviation and variance functions; any other type yields an empty array,
		// not null.
		switch (type) {
		case Date:
		case DateTime:
			return new FunctionDefinition[] { GenericSQL92Dialect.sMax, GenericSQL92Dialect.sMin,
					GenericSQL92Dialect.sCount, GenericSQL92Dialect.sCountDistinct };
		case String:
			return new FunctionDefinition[] { GenericSQL92Dialect.sMax, GenericSQL92Dialect.sMin,
					GenericSQL92Dialect.sCount, GenericSQL92Dialect.sCountDistinct };
		case Integer:
		case Double:
			return new FunctionDefinition[] { GenericSQL92Dialect.sSum, GenericSQL92Dialect.sAvg,
					GenericSQL92Dialect.sCount, GenericSQL92Dialect.sCountDistinct, GenericSQL92Dialect.sMin,
					GenericSQL92Dialect.sMax, sStdDevSamp, sStdDevPop, sVarSamp, sVarPop };
		default:
			return new FunctionDefinition[0];
		}
	}

	/**
	 * MySQL-only aggregates, each typed Double; as statics they are initialised before any
	 * instance method can return them.
	 */
	private static FunctionDefinition sStdDevPop = new FunctionDefinition(AggregationFunction.STD_DEV_POP,
			"STDDEV_POP", DataType.Double);
	private static FunctionDefinition sStdDevSamp = new FunctionDefinition(AggregationFunction.STD_DEV_SAMP,
			"STDDEV_SAMP", DataType.Double);
	private static FunctionDefinition sVarPop = new FunctionDefinition(AggregationFunction.VAR_POP, "VAR_POP",
			DataType.Double);
	private static FunctionDefinition sVarSamp = new FunctionDefinition(AggregationFunction.VAR_SAMP, "VAR_SAMP",
			DataType.Double);

	@Override
	public String getFunctionSyntax(String functionName) {
		// Returns a MessageFormat pattern with {0} for the argument, e.g. SUM gives SUM({0}).
		return functionName + "({0})";
	}

	@Override
	public String getIntegerCastTypeName() {
		// MySQL casts to whole numbers with CAST(x AS UNSIGNED), so the type name is UNSIGNED.
		return "UNSIGNED";
	}

	@Override
	public boolean canAutoSummarize() {
		return true;
	}
	
	@Override
	public String concatenate(Stream<String> strings) {
		// Joins the expressions with commas inside one CONCAT call, e.g. a and b give CONCAT(a,
		// b); an empty stream gives CONCAT().
		return strings.collect(Collectors.joining(", ", "CONCAT(", ")"));
	}
}
