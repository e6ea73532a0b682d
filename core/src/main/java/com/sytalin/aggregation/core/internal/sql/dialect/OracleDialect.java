/*
 * Adapts the generic SQL-92 dialect for Oracle and inherits everything else. Integer and Double
 * columns get Oracle's STDDEV and VARIANCE as the sample deviation and variance. Row limits use
 * FETCH unless a system property selects legacy mode. Qualifier terms are rendered argument by
 * argument, and any value compared against a date or timestamp column is wrapped as a JDBC
 * timestamp escape.
 */
package com.sytalin.aggregation.core.internal.sql.dialect;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.qualifier.AggregationQualifierComparators;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierExpression;
import com.sytalin.aggregation.core.api.sql.FunctionDefinition;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;
import com.sytalin.aggregation.core.internal.sql.SQLDateField;
import com.sytalin.aggregation.core.internal.sql.SQLDateTimeField;
import com.sytalin.aggregation.core.internal.sql.SQLField;
import com.sytalin.aggregation.core.internal.sql.SQLQuantizer;
import com.subx.general.core.iapi.SystemPropertyUtilities;
import com.subx.general.data.core.api.DataType;

import java.text.MessageFormat;
import java.util.Map;

public class OracleDialect extends GenericSQL92Dialect {

	/**
	 * Read once when the class loads, default false, so changing the property afterwards has no
	 * effect.
	 */
	private static final boolean useLegacyOracleSyntax = SystemPropertyUtilities
			.getBooleanProperty("sytalin.data.useLegacyOracleSyntax", false);

	/**
	 * Oracle's VARIANCE and STDDEV are registered as the sample variants, both with a Double
	 * result.
	 */
	private static final FunctionDefinition sVariance = new FunctionDefinition(AggregationFunction.VAR_SAMP,
			"VARIANCE", DataType.Double);
	private static final FunctionDefinition sStdDev = new FunctionDefinition(AggregationFunction.STD_DEV_SAMP,
			"STDDEV", DataType.Double);

	@Override
	public FunctionDefinition[] getAvailableAggregationFunctions(DataType type) {
		// Only Integer and Double lists differ from the inherited ones.
		if (type != DataType.Integer && type != DataType.Double) {
			return super.getAvailableAggregationFunctions(type);
		}
		return new FunctionDefinition[] { sSum, sAvg, sCount, sCountDistinct, sMin, sMax, sStdDev, sVariance };
	}

	@Override
	public String getQualifierString(XComparatorQualifierTerm qualifier,
			Map<? extends XSQLAggregationTable, String> aliases) {

		// Each argument is rendered into args by position, then substituted into the comparator's
		// template.
		Object[] args = new Object[qualifier.getArguments().size()];
		for (int ct = 0; ct < args.length; ct++) {
			XQualifierExpression expression = qualifier.getArguments().get(ct);
			if (expression instanceof XQualifierExpression.GroupedField) {

				// A grouped field is rendered through its quantizer, using the alias mapped to the
				// field's table.
				SQLField field = (SQLField) ((XQualifierExpression.GroupedField) expression).getField();
				SQLQuantizer quantizer = (SQLQuantizer) ((XQualifierExpression.GroupedField) expression).getQuantizer();
				args[ct] = quantizer.generateQuerySQL(field, aliases.get(field.getTable()));

			} else if (expression instanceof XQualifierExpression.Field) {

				SQLField field = (SQLField) ((XQualifierExpression.Field) expression).getField();

				args[ct] = field.getSQL(aliases.get(field.getTable()));

				// the remaining arguments are compared against a date field
				if (field instanceof SQLDateField || field instanceof SQLDateTimeField) {
					// This inner loop consumes every remaining argument and leaves ct at
					// args.length, which also ends the outer loop. Field arguments are copied with
					// toString; any other value X becomes {ts X} through sDateFormat.
					for (++ct; ct < args.length; ct++) {
						if (qualifier.getArguments().get(ct) instanceof XQualifierExpression.Field) {
							args[ct] = qualifier.getArguments().get(ct).toString();
						} else {
							args[ct] = MessageFormat.format(sDateFormat, qualifier.getArguments().get(ct).toString());
						}
					}
				}

			} else {
				try {
					args[ct] = expression.toString();
				} catch (IllegalArgumentException e) {
					// One failing argument abandons the whole term and returns the error string
					// instead of partial SQL.
					return getTermErrorString();
				}
			}
		}
		return AggregationQualifierComparators.INSTANCE.getComparatorString(qualifier.getComparator(), args);
	}

	@Override
	public ISQLDialect.LimitSyntax getLimitSyntax() {
		return useLegacyOracleSyntax ? ISQLDialect.LimitSyntax.UNSUPPORTED : ISQLDialect.LimitSyntax.FETCH;
	}

	/**
	 * Quoted braces stay literal in MessageFormat, so formatting X yields {ts X}, the JDBC
	 * timestamp escape.
	 */
	private static final String sDateFormat = "'{'ts {0}'}'";
}
