/*
 * Aggregation field whose table is narrowed to the SQL table type.
 */
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.IAggregationField;

public interface XSQLField
    extends IAggregationField
{
    @Override
    public XSQLAggregationTable getTable();
}
