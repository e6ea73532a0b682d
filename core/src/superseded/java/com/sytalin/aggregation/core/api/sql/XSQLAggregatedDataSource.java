/*
 * Contract for a JDBC-backed aggregated data source that exposes a schema, its table names and
 * table objects, and notifies listeners when a table changes. Callers obtain instances through the
 * shared factory constant, either with no arguments or from database, user and password settings
 * with an optional driver. Each add or remove of a table pairs with a can-add or can-remove query.
 */
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.internal.sql.SQLAggregatedDataSource;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.api.notification.INotifier;
import com.subx.general.data.core.api.IJDBCDataSource;

import java.util.List;

public interface XSQLAggregatedDataSource extends IAggregatedDataSource, IJDBCDataSource, INotifier
{
	static public interface Factory extends IFactory<XSQLAggregatedDataSource>
	{
		public XSQLAggregatedDataSource create();
		public XSQLAggregatedDataSource create(String database, String username, String password, String driver);
		public XSQLAggregatedDataSource create(String database, String username, String password);
	}
	
	/**
	 * Shared factory backed by the internal SQL implementation, created once when this interface
	 * is initialized.
	 */
	public static final Factory cFactory = new SQLAggregatedDataSource.Factory();

	public List<String> getTableNames();
	public boolean canAddTable();
	public void addTable(String tableName);
	public boolean canRemoveTable();
	public void removeTable(String tableName);
	
	public String getSchema();
	public void setSchema(String schema);
	
	public List<? extends XSQLAggregationTable> getAvailableTables();
	
	public XSQLAggregationTable getTable(String sql);
	
	/**
	 * Extends the general data source listener with a callback naming the source and the table
	 * that changed.
	 */
	public interface Listener extends IAggregatedDataSource.Listener
	{
		public void dataSourceTableChanged(XSQLAggregatedDataSource source, XSQLAggregationTable table);
	}
	
	/**
	 * No-op adapter, so listeners override only the callbacks they need.
	 */
	public static class ListenerAdapter extends IAggregatedDataSource.ListenerAdapter implements Listener
	{
		public void dataSourceTableChanged(XSQLAggregatedDataSource source, XSQLAggregationTable table) {}
	}
}
