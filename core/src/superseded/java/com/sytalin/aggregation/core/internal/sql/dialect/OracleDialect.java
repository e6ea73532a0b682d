/*
 * Adapts the SQL-92 dialect to Oracle by overriding three behaviours: numeric columns gain the
 * STDDEV and VARIANCE aggregates, and the connection test selects from DUAL. Qualifier text is
 * also built so that values compared against a date or date-time field become {ts ...} escape
 * literals. Everything else comes from GenericSQL92Dialect.
 */
package com.sytalin.aggregation.core.internal.sql.dialect;

import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XExpression;
import com.sytalin.aggregation.core.api.sql.FunctionDefinition;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;
import com.sytalin.aggregation.core.internal.sql.SQLDateField;
import com.sytalin.aggregation.core.internal.sql.SQLDateTimeField;
import com.sytalin.aggregation.core.internal.sql.SQLField;
import com.sytalin.aggregation.core.internal.sql.SQLQuantizer;
import com.subx.general.core.iapi.Printf;
import com.subx.general.data.core.api.DataType;

import java.util.Map;

/**
 * This class encapsulates certain rules that generate SQL in a way that's
 * specific to Oracle. The class simply extends {@link GenericSQL92Dialect}
 * right now.
 */
public class OracleDialect extends GenericSQL92Dialect {
	private static final FunctionDefinition sVariance, sStdDev;

	static {
		sVariance = new FunctionDefinition(
		Messages.getString("OracleDialect_VarLabel"), //$NON-NLS-1$
		"VARIANCE", DataType.Double); //$NON-NLS-1$

		sStdDev = new FunctionDefinition(
		Messages.getString("OracleDialect_StdDevLabel"), //$NON-NLS-1$
		"STDDEV", DataType.Double); //$NON-NLS-1$
	}

	@Override
	public FunctionDefinition[] getAvailableAggregationFunctions(DataType type) {
		// Other types fall back to the inherited lists, so only numeric columns see the two Oracle
		// statistics.
		if (type == DataType.Integer || type == DataType.Double) {
			return new FunctionDefinition[] { sSum, sAvg, sCount,
			sCountDistinct, sMin, sMax, sStdDev, sVariance };
		} else {
			return super.getAvailableAggregationFunctions(type);
		}
	}

	public String getTestSQL() {
		// Oracle requires a FROM clause, and DUAL is its one-row table.
		return "SELECT 1 FROM DUAL"; //$NON-NLS-1$
	}

	/**
	 * The quoted braces print literally, so an argument text X becomes {ts X}.
	 */
	private static final String sDateFormat = "'{'ts {0}'}'"; //$NON-NLS-1$

	@Override
	public String getQualifierString(XComparatorQualifierTerm qualifier,
	Map<? extends XSQLAggregationTable, String> aliases) {
		// One slot per qualifier argument, filled in order and finally handed to the comparator's
		// getComparatorString.
		Object[] arguments = new Object[qualifier.getArguments().size()];

		for (int ct = 0; ct < arguments.length; ct++) {
			XExpression expression = qualifier.getArguments().get(ct);
			if (expression instanceof XExpression.GroupedField) {
				SQLField field = (SQLField) ((XExpression.GroupedField) expression)
				.getField();
				SQLQuantizer quantizer = (SQLQuantizer) ((XExpression.GroupedField) expression)
				.getQuantizer();
				// A grouped field is rendered through its quantizer, using the alias mapped to the
				// field's table.
				arguments[ct] = quantizer.generateQuerySQL(field, aliases
				.get(field.getTable()));
			} else if (expression instanceof XExpression.Field) {
				SQLField field = (SQLField) ((XExpression.Field) expression)
				.getField();
				arguments[ct] = field.getSQL(aliases.get(field.getTable()));
				// The inner loop consumes every later argument and leaves ct equal to the length,
				// so the outer loop's increment ends it. Later Field arguments are written with
				// toString rather than getSQL, and all others become {ts ...} literals.
				if (field instanceof SQLDateField
				|| field instanceof SQLDateTimeField) {
					// the remaining arguments are written as date literals
					// unless they are fields themselves
					ct++;
					for (; ct < arguments.length; ct++) {
						if (qualifier.getArguments().get(ct) instanceof XExpression.Field)
							arguments[ct] = qualifier.getArguments().get(ct)
							.toString();
						else
							arguments[ct] = Printf.format(sDateFormat,
							qualifier.getArguments().get(ct).toString());
					}
				}
			} else {
				arguments[ct] = expression.toString();
			}
		}
		// A negated term uses the comparator's negate() form with the same arguments.
		String retString = (qualifier.getIsNot() ? qualifier.getComparator().negate()
		: qualifier.getComparator()).getComparatorString(arguments);

		return retString;
	}
}
