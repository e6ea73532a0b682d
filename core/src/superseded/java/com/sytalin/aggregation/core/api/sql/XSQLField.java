/*
 * Aggregation field that can report the SQL table it belongs to.
 */
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.IAggregationField;

public interface XSQLField extends IAggregationField
{
	public XSQLAggregationTable getTable();
}
