/*
 * Supplies the default SQL fragments and value formatting for aggregation queries: SELECT or
 * SELECT DISTINCT prefixes, ANSI extract() expressions for date parts, the aggregate functions
 * offered for each data type, and the display text of date-part values. Fragments are templates
 * with {0}-style placeholders; the date-part SQL is filled here through Printf.format, and the
 * other templates are returned for callers to fill. The qualifier-term and date-value helpers are
 * public and static, so subclasses that replace other behaviour can still reuse them.
 */
package com.sytalin.aggregation.core.internal.sql.dialect;

import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XExpression;
import com.sytalin.aggregation.core.api.sql.FunctionDefinition;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;
import com.sytalin.aggregation.core.internal.sql.SQLField;
import com.sytalin.aggregation.core.internal.sql.SQLQuantizer;
import com.subx.general.core.iapi.Printf;
import com.subx.general.data.core.api.DataType;

import java.text.DateFormatSymbols;
import java.util.Map;

/**
 * Default implementation returns SQL generally accepted by
 * most databases. 
 */
public class GenericSQL92Dialect implements ISQLDialect
{

	/**
	 * Uses the default locale at construction time; the month names in formatted values come from
	 * here.
	 */
	protected DateFormatSymbols symbols = DateFormatSymbols.getInstance();

	/**
	 * These static definitions are shared with subclasses' lists. COUNT is typed Integer and AVG
	 * Double, while MIN, MAX and SUM pass a null DataType.
	 */
	protected static FunctionDefinition sCount = new FunctionDefinition(
			Messages.getString("GenericSQL92Dialect_CountLabel"), "COUNT", DataType.Integer); //$NON-NLS-1$ //$NON-NLS-2$
	protected static FunctionDefinition sAvg = new FunctionDefinition(
			Messages.getString("GenericSQL92Dialect_AvgLabel"), "AVG", DataType.Double); //$NON-NLS-1$ //$NON-NLS-2$
	protected static FunctionDefinition sMin = new FunctionDefinition(
			Messages.getString("GenericSQL92Dialect_MinLabel"), "MIN", null); //$NON-NLS-1$ //$NON-NLS-2$
	protected static FunctionDefinition sMax = new FunctionDefinition(
			Messages.getString("GenericSQL92Dialect_MaxLabel"), "MAX", null); //$NON-NLS-1$ //$NON-NLS-2$
	protected static FunctionDefinition sSum = new FunctionDefinition(
			Messages.getString("GenericSQL92Dialect_SumLabel"), "SUM", null); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Only this definition carries an explicit call template, because DISTINCT sits inside the
	 * parentheses: for column c it gives COUNT(DISTINCT c).
	 */
	protected static FunctionDefinition sCountDistinct = new FunctionDefinition(
			Messages.getString("GenericSQL92Dialect_CountDistinctLabel"), "COUNT DISTINCT", "COUNT(DISTINCT {0})", DataType.Integer); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
	public boolean canAutoSummarize()
	{
		return true;
	}

	public boolean useAliasesInGroupBy()
	{
		return false;
	}

	/**
	 * Returns only the SELECT prefix with {0} for the column list; this dialect adds no row limit,
	 * while H2Dialect appends LIMIT {1}.
	 */
	public String getLimitSelectPattern(boolean unique)
	{
		if(unique)
		{
			return "SELECT DISTINCT {0}"; //$NON-NLS-1$
		}
		else
		{
			return "SELECT {0}"; //$NON-NLS-1$
		}
	}

	public DateTimeField[] getAvailableDateFields()
	{
		return new DateTimeField[] { DateTimeField.Year, DateTimeField.ShortYear, DateTimeField.Month, DateTimeField.Month2d,
				DateTimeField.MonthName, DateTimeField.MonthShortName, DateTimeField.Day, DateTimeField.Day2d,
				DateTimeField.Hour, DateTimeField.Hour2d, DateTimeField.Minute, DateTimeField.Second };
	}

	public String generateDatePartSQL(DateTimeField datePart, String fieldName)
	{
		// generic SQL uses ANSI extract function
		String sql;
		// The display variants of a field all extract the same number; for example, Month,
		// Month2d, MonthName and MonthShortName all read the month. Turning that number into text
		// is left to getFormattedDateValue.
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
			// Fields not offered by getAvailableDateFields, such as DayOfWeek, reach this case and
			// throw.
			default:
				throw new IllegalArgumentException(
						"Unsupported date field " + datePart); //$NON-NLS-1$
		}
		// Fills {0} with the field name, so t.created with Year gives extract(year from
		// t.created).
		return Printf.format(sql, new Object[] { fieldName });
	}

	public String getFormattedDateValue(DateTimeField dtf, int value)
	{
		return getDefaultFormattedDateValue(dtf, value, symbols);
	}

	public FunctionDefinition[] getAvailableAggregationFunctions(DataType dataType)
	{
		// A null dataType throws NullPointerException at this switch. Any type not listed gets an
		// empty array rather than null, and a new array is built on every call.
		switch (dataType)
		{
			case String:
				return new FunctionDefinition[] { sCount, sCountDistinct, sMin, sMax };
			case Date:
			case DateTime:
				return new FunctionDefinition[] { sMax, sMin, sCount, sCountDistinct };
			case Double:
			case Integer:
				return new FunctionDefinition[] { sSum, sAvg, sCount, sCountDistinct, sMin, sMax };
			default:
				return new FunctionDefinition[0];
		}
	}

	public String getTestSQL()
	{
		return "SELECT 1"; //$NON-NLS-1$
	}

	public String getFunctionSyntax(String functionName)
	{
		// Simple call template: UPPER gives UPPER({0}), with {0} left for the caller to fill.
		return functionName + "({0})"; //$NON-NLS-1$
	}


	public String getIntegerCastTypeName()
	{
		return "INTEGER"; //$NON-NLS-1$
	}
	
	public String getQualifierString(XComparatorQualifierTerm qt, Map<? extends XSQLAggregationTable, String> aliasMap)
	{
		return getDefaultQualifierString( qt, aliasMap);
	}


	/**
	 * Renders one comparison term: each argument expression becomes SQL text, then the comparator
	 * formats the whole list of arguments.
	 */
	public static String getDefaultQualifierString(
			XComparatorQualifierTerm qt,
			Map<? extends XSQLAggregationTable, String> aliasMap)
	{
		Object[] arguments = new Object[qt.getArguments().size()];
		for(int ct=0; ct < arguments.length; ct++)
		{
			XExpression e = (XExpression) qt.getArguments().get(ct);
			// Field arguments must wrap SQLField (and SQLQuantizer for grouped fields); the casts
			// below throw ClassCastException for any other kind.
			if(e instanceof XExpression.Field)
			{
				// GroupedField is tested first because it is also a Field; its quantizer produces
				// the grouped expression for the column.
				if(e instanceof XExpression.GroupedField)
				{
					SQLField field = (SQLField) ((XExpression.GroupedField) e).getField();
					SQLQuantizer q = (SQLQuantizer) ((XExpression.GroupedField) e).getQuantizer();
					// The alias is looked up per field table; a table absent from aliasMap passes
					// a null alias.
					arguments[ct] = q.generateQuerySQL(field, aliasMap.get(field.getTable()));
				}
				else {
					SQLField field = (SQLField) ((XExpression.Field) e).getField();
					arguments[ct] = field.getSQL(aliasMap.get(field.getTable()));
				}
			}
			else {
				// Any non-field expression goes into the argument list as its toString() text.
				arguments[ct] = e.toString();
			}
		}
		// When isNot is set, the negated comparator's template is used instead of the term's own
		// comparator.
		return (qt.getIsNot() ? qt.getComparator().negate() : qt.getComparator()).getComparatorString(arguments);
	}


	/**
	 * Turns the integer produced by a date-part extract into display text. The name fields read
	 * the DateFormatSymbols arrays, which start at index 0, so the value is reduced by one.
	 */
	public static String getDefaultFormattedDateValue(DateTimeField dtf,
			int value, DateFormatSymbols s)
	{
		String out;
		switch (dtf)
		{
			case Year:
				out = Integer.toString(value);
				break;
			// Keeps the last two digits, so 2024 gives "24", and pads a single digit, so 7 gives
			// "07".
			case ShortYear:
				out = Integer.toString(value);
				if (out.length() > 1)
					out = out.substring(out.length() - 2);
				else
					out = "0" + out; //$NON-NLS-1$
				break;
			case Month:
			case Month2d:
				out = Integer.toString(value);
				// Only Month2d pads: 3 becomes "03" for Month2d but stays "3" for Month.
				if (dtf == DateTimeField.Month2d && out.length() < 2)
					out = "0" + out; //$NON-NLS-1$
				break;
			case MonthName:
				// Month 1 maps to index 0, which is January. A value of 0 or below returns null,
				// and a value past the end of the array throws ArrayIndexOutOfBoundsException.
				if (value > 0)
					out = s.getMonths()[value - 1];
				else
					out = null;
				break;
			case MonthShortName:
				if (value > 0)
					out = s.getShortMonths()[value - 1];
				else
					out = null;
				break;
			case Day:
			case Day2d:
				out = Integer.toString(value);
				if (dtf == DateTimeField.Day2d && out.length() < 2)
					out = "0" + out; //$NON-NLS-1$
				break;
			case Hour:
			case Hour2d:
				out = Integer.toString(value);
				// Only Hour2d pads: 5 becomes "05", while Hour leaves it as "5".
				if (dtf == DateTimeField.Hour2d && out.length() < 2)
					out = (out.length() == 0 ? "00" : ("0" + out)); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			case Minute:
			case Second:
				// Minute and Second always pad, unlike Hour and Day, so 7 becomes "07".
				out = Integer.toString(value);
				if (out.length() < 2)
					out = (out.length() == 0 ? "00" : ("0" + out)); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			// DayOfWeek and the other fields not handled here throw; H2Dialect formats those
			// fields itself before delegating here.
			default:
				throw new IllegalArgumentException(
						"Unsupported date field " + dtf); //$NON-NLS-1$
		}
		return out;
	}

}
