/*
 * Adds a getter for the underlying database schema to the SQL aggregated data source interface.
 */
package com.sytalin.aggregation.core.iapi.sql;

import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.subx.jdbc.core.iapi.meta.DatabaseSchema;

public interface XInternalSQLAggregatedDataSource extends XSQLAggregatedDataSource {
	public DatabaseSchema getDatabaseSchema();
}
