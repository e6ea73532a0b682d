/*
 * Extends the Transact-SQL dialect for SQL Server by adding the microsecond date part, TOP row
 * limits, CONCAT concatenation and four statistics aggregates. Each override handles only its new
 * case itself and hands every other case to the Transact-SQL parent, so the two classes stay
 * consistent for shared fields.
 */
package com.sytalin.aggregation.core.internal.sql.dialect;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.sql.FunctionDefinition;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.subx.general.data.core.api.DataType;

import java.text.MessageFormat;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SQLServerDialect extends TransactSQLDialect {

	@Override
	public ISQLDialect.LimitSyntax getLimitSyntax() {
		return ISQLDialect.LimitSyntax.TOP;
	}

	@Override
	public String generateDatePartSQL(DateTimeField datePart, String fieldName) {

		if (datePart == DateTimeField.Microsecond) {
			// Handled here because the parent throws IllegalArgumentException for Microsecond.
			return MessageFormat.format("datepart(microsecond, {0})", fieldName);
		} else {
			return super.generateDatePartSQL(datePart, fieldName);
		}
	}

	@Override
	public DateTimeField[] getAvailableDateFields() {
		// Offers every field, including Week and Microsecond, which the parent's list omits.
		return DateTimeField.values();
	}

	@Override
	public String getFormattedDateValue(DateTimeField dtf, int value) {
		// Microsecond is shown as a plain number; other fields use the parent's formatting.
		if (dtf == DateTimeField.Microsecond) {
			return Integer.toString(value);
		} else {
			return super.getFormattedDateValue(dtf, value);
		}
	}

	@Override
	public FunctionDefinition[] getAvailableAggregationFunctions(DataType type) {
		// Dates, strings and other types keep the parent's lists.
		if (type != DataType.Integer && type != DataType.Double) {
			return super.getAvailableAggregationFunctions(type);
		}
		return new FunctionDefinition[] { sSum, sAvg, sCount, sCountDistinct, sMin, sMax, sStdDevSamp, sStdDevPop,
				sVarSamp, sVarPop };
	}

	/**
	 * SQL Server's names for population and sample deviation and variance, each typed Double.
	 */
	protected static FunctionDefinition sStdDevPop = new FunctionDefinition(AggregationFunction.STD_DEV_POP, "STDEVP",
			DataType.Double);
	protected static FunctionDefinition sStdDevSamp = new FunctionDefinition(AggregationFunction.STD_DEV_SAMP, "STDEV",
			DataType.Double);
	protected static FunctionDefinition sVarPop = new FunctionDefinition(AggregationFunction.VAR_POP, "VARP",
			DataType.Double);
	protected static FunctionDefinition sVarSamp = new FunctionDefinition(AggregationFunction.VAR_SAMP, "VAR",
			DataType.Double);

	@Override
	public String concatenate(Stream<String> strings) {
		// Wraps the comma-joined expressions in one CONCAT call; an empty stream gives CONCAT().
		return strings.collect(Collectors.joining(", ", "CONCAT(", ")"));
	}
}
