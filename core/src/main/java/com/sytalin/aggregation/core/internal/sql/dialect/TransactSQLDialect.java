/*
 * Adapts the generic SQL-92 dialect to Transact-SQL. Every date part becomes datepart(part, col),
 * and the number read back is turned into text, with weekday names indexed directly. It offers a
 * reduced set of date fields and aggregates, and it checks whether a name can be used as a bare
 * identifier. SQLServerDialect extends it and adds the microsecond part.
 */
package com.sytalin.aggregation.core.internal.sql.dialect;

import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.sql.FunctionDefinition;
import com.subx.general.data.core.api.DataType;
import com.subx.jdbc.core.iapi.SQLUtilities;

import java.text.MessageFormat;

public class TransactSQLDialect extends GenericSQL92Dialect {

	/**
	 * Returns false, unlike the MySQL and PostgreSQL dialects, which return true.
	 */
	public boolean useAliasesInGroupBy() {
		return false;
	}

	@Override
	public DateTimeField[] getAvailableDateFields() {
		// Week and Microsecond are not offered here, although generateDatePartSQL still maps Week.
		return new DateTimeField[] { DateTimeField.Year, DateTimeField.ShortYear, DateTimeField.Month,
				DateTimeField.Month2d, DateTimeField.MonthName, DateTimeField.MonthShortName, DateTimeField.Day,
				DateTimeField.Day2d, DateTimeField.DayOfWeek, DateTimeField.DayOfWeekName,
				DateTimeField.DayOfWeekShortName, DateTimeField.DayOfYear, DateTimeField.Hour, DateTimeField.Hour2d,
				DateTimeField.Minute, DateTimeField.Second, DateTimeField.Millisecond };
	}

	/**
	 * A name is legal when its first character is a letter or underscore, later characters are
	 * letters, digits or _ @ $ #, and it is not a keyword; e.g. 1col fails on its first character
	 * and a#b passes the character checks. A null name throws NullPointerException at the length
	 * call.
	 */
	protected boolean isLegalIdentifier(String name) {

		for (int ct = 0; ct < name.length(); ct++) {
			char c = name.charAt(ct);
			if (ct == 0) {
				if (!Character.isLetter(c) && c != '_') {
					return false;
				}
			} else {
				if (!(Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '$' || c == '#')) {
					return false;
				}
			}
		}

		// Uppercases first so that the keyword check ignores case.
		if (SQLUtilities.getSQLKeywords().contains(name.toUpperCase())) {
			return false;
		}

		return true;
	}

	@Override
	public String generateDatePartSQL(DateTimeField datePart, String fieldName) {

		// {0} takes the datepart keyword and {1} the column.
		String pattern = "datepart({0}, {1})";

		String part;
		switch (datePart) {
		case Year:
		case ShortYear:
			part = "year";
			break;
		case Month:
		case Month2d:
		case MonthName:
		case MonthShortName:
			part = "month";
			break;
		case Day:
		case Day2d:
			part = "day";
			break;
		case Hour:
		case Hour2d:
			part = "hour";
			break;
		case Minute:
			part = "minute";
			break;
		case Second:
			part = "second";
			break;
		case DayOfWeek:
		case DayOfWeekName:
		case DayOfWeekShortName:
			part = "weekday";
			break;
		case Week:
			part = "week";
			break;
		case DayOfYear:
			part = "dayofyear";
			break;
		case Millisecond:
			part = "millisecond";
			break;
		default:
			throw new IllegalArgumentException("Unsupported date field " + datePart);
		}
		// E.g. DayOfYear with col gives datepart(dayofyear, col).
		return MessageFormat.format(pattern, part, fieldName);
	}

	@Override
	public String getFormattedDateValue(DateTimeField dtf, int value) {

		String result;
		switch (dtf) {
		case DayOfWeek:
			result = Integer.toString(value);
			break;
		case DayOfWeekName:
			// The weekday value is used as the getWeekdays() index, which requires numbering
			// Sunday as 1 through Saturday as 7.
			result = symbols.getWeekdays()[value];
			break;
		case DayOfWeekShortName:
			result = symbols.getShortWeekdays()[value];
			break;
		case Week:
			result = Integer.toString(value);
			break;
		case DayOfYear:
			result = Integer.toString(value);
			break;
		case Millisecond:
			result = Integer.toString(value);
			break;
		default:
			// The other fields use the shared SQL-92 formatting with the inherited symbols.
			result = GenericSQL92Dialect.getDefaultFormattedDateValue(dtf, value, symbols);
			break;
		}
		return result;
	}

	@Override
	public FunctionDefinition[] getAvailableAggregationFunctions(DataType type) {
		// Offers no count distinct for any type; numeric types get sum, count, average, min and
		// max, and any other type gets an empty array.
		switch (type) {
		case Date:
		case DateTime:
			return new FunctionDefinition[] { sMax, sMin, sCount };
		case String:
			return new FunctionDefinition[] { sMax, sMin, sCount };
		case Integer:
		case Double:
			return new FunctionDefinition[] { sSum, sCount, sAvg, sMin, sMax };
		default:
			return new FunctionDefinition[0];
		}
	}
}
