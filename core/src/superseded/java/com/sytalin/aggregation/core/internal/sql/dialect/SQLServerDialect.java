/*
 * Adapts the Transact-SQL dialect for SQL Server by putting a TOP clause in limited selects,
 * supporting Microsecond date parts and offering four extra statistical aggregates for numeric
 * columns. Each override handles only its extra case and passes every other input to the
 * TransactSQLDialect method of the same name.
 */
package com.sytalin.aggregation.core.internal.sql.dialect;

import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.sql.FunctionDefinition;
import com.subx.general.core.iapi.Printf;
import com.subx.general.data.core.api.DataType;

/**
 * Specific implementation for MS SQL Server.
 * 
 */
public class SQLServerDialect extends TransactSQLDialect {
	/* (non-Javadoc)
	 * @see com.sytalin.aggregation.core.api.sql.ISQLDialect#getLimitSelectPattern()
	 */
	@Override
	public String getLimitSelectPattern(boolean distinct) {
		// The second pattern argument goes into TOP, ahead of {0}; for example, distinct with 10
		// gives SELECT DISTINCT TOP 10 followed by the first argument.
		if(distinct) {
			return "SELECT DISTINCT TOP {1} {0}";
		}
		else {
			return "SELECT TOP {1} {0}";
		}
	}

	/* (non-Javadoc)
	 * @see com.sytalin.aggregation.core.api.sql.ISQLDialect#generateDatePartSQL(com.sytalin.aggregation.core.api.DateTimeField, java.lang.String)
	 */
	@Override
	public String generateDatePartSQL(DateTimeField datePart, String fieldName) {
		// Microsecond must be caught here because the inherited switch has no case for it and
		// would throw IllegalArgumentException.
		if(datePart == DateTimeField.Microsecond) {
			return Printf.format("datepart(microsecond, {0})", fieldName);
		}
		else {
			return super.generateDatePartSQL(datePart, fieldName);
		}
	}

	/* (non-Javadoc)
	 * @see com.sytalin.aggregation.core.api.sql.ISQLDialect#getAvailableDateFields()
	 */
	@Override
	public DateTimeField[] getAvailableDateFields() {
		// Offers every DateTimeField constant, including Week and Microsecond, which the inherited
		// list leaves out.
		return DateTimeField.values();
	}

	/* (non-Javadoc)
	 * @see com.sytalin.aggregation.core.api.sql.ISQLDialect#getFormattedDateValue(com.sytalin.aggregation.core.api.DateTimeField, int)
	 */
	@Override
	public String getFormattedDateValue(DateTimeField dtf, int value) {
		// Microsecond values are shown as plain decimals, so 250 becomes "250".
		if(dtf == DateTimeField.Microsecond) {
			return Integer.toString(value);
		}
		else {
			return super.getFormattedDateValue(dtf, value);
		}
	}
	
	@Override
	public FunctionDefinition[] getAvailableAggregationFunctions(DataType type) {
		// Integer and Double get ten functions, including count distinct and the four statistical
		// ones below, where the inherited list has five.
		if(type == DataType.Integer || type == DataType.Double) {
			return new FunctionDefinition[] {sSum, sAvg, sCount, sCountDistinct, sMin, sMax, sStdDevSamp, sStdDevPop, sVarSamp, sVarPop};
		}
		else {
			return super.getAvailableAggregationFunctions(type);
		}
	}

	/**
	 * Static definitions are built once at class load, each pairing a label looked up by key with
	 * the SQL Server function name and a Double result type.
	 */
	protected static FunctionDefinition sStdDevPop = new FunctionDefinition(Messages.getString("SQLServerDialect_StdDevPLabel"), "STDEVP", DataType.Double); //$NON-NLS-1$ //$NON-NLS-2$
	protected static FunctionDefinition sStdDevSamp = new FunctionDefinition(Messages.getString("SQLServerDialect_StdDevLabel"), "STDEV", DataType.Double); //$NON-NLS-1$ //$NON-NLS-2$
	protected static FunctionDefinition sVarPop = new FunctionDefinition(Messages.getString("SQLServerDialect_VarPLabel"), "VARP", DataType.Double); //$NON-NLS-1$ //$NON-NLS-2$
	protected static FunctionDefinition sVarSamp = new FunctionDefinition(Messages.getString("SQLServerDialect_VarLabel"), "VAR", DataType.Double); //$NON-NLS-1$ //$NON-NLS-2$
}
