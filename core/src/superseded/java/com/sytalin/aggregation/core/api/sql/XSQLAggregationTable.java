/*
 * SQL-backed aggregation table belonging to a data source, which can carry joins to other tables
 * and calculated fields defined by SQL expressions. Each add or remove has a matching can- query.
 */
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.IAggregationTable;

import java.sql.SQLException;
import java.util.List;

public interface XSQLAggregationTable extends IAggregationTable
{
	public XSQLAggregatedDataSource getSource();
	
	public List<? extends XSQLAggregationJoinTable> getJoinedTables();
	
	public boolean canAddJoin();
	public XSQLAggregationJoinTable join(String localColumn, String tableName, String foreignColumn);
	
	public boolean canRemoveJoin(XSQLAggregationJoinTable join);
	public void removeJoin(XSQLAggregationJoinTable join);
	
	public boolean canAddCalculatedField();
	/**
	 * Declares SQLException for an expression that cannot be used.
	 */
	public XSQLCustomField addCalculatedField(String label, String sql) throws SQLException;
	
	public boolean canRemoveField(XSQLField field);
	public void removeField(XSQLField field);
	
	public int depth();
}
