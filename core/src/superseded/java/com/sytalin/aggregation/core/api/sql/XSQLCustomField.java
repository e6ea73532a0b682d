/*
 * A field computed from raw SQL, with a nested helper that checks an expression by building a
 * throwaway field on the given table.
 */
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.internal.sql.SQLAggregationTable;
import com.sytalin.aggregation.core.internal.sql.SQLCustomField;

import java.sql.SQLException;

public interface XSQLCustomField extends XSQLField
{
	String getSQL(String tableKey);
	String getRawSQL();
	
	void setRawSQL(String sql) throws SQLException;
	void setName(String name);
	
	public static class Util
	{
		public static void parseSQL(String sql, XSQLAggregationTable table) throws SQLException
		{
			// Any table not of the internal SQL table type fails here with ClassCastException.
			SQLAggregationTable sTable = (SQLAggregationTable)table;
			
			// The field is discarded; only a thrown SQLException matters.
			new SQLCustomField(sTable.getSource(), sTable, "TEST_FIELD_", sql);
		}
	}
}
