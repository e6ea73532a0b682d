package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IHasMaxRowsSetting;
import com.sytalin.aggregation.core.api.INeedsModel;
import com.sytalin.aggregation.core.internal.sql.SQLAggregatedDataSource;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.data.core.api.IJDBCDataSource;
import com.subx.jdbc.core.api.ConnectionInfo;

import java.util.List;

/**
 * SQL-backed aggregated data source. It joins the aggregation, JDBC, model and max-rows contracts
 * in one type.
 */
public interface XSQLAggregatedDataSource
    extends IAggregatedDataSource,
    IJDBCDataSource,
    INeedsModel,
    IHasMaxRowsSetting
{
    /**
     * Shared factory instance used to create SQL aggregated data sources.
     */
    public Factory cFactory = new SQLAggregatedDataSource.Factory();

    /**
     * Adds notification of a change to the data source's table on top of the base listener events.
     */
    public interface Listener
        extends IAggregatedDataSource.Listener
    {
        public void dataSourceTableChanged(XSQLAggregatedDataSource sender, XSQLAggregationTable table);
    }

    /**
     * No-op adapter, so listeners can override only the callbacks they need.
     */
    public static class ListenerAdapter
        extends IAggregatedDataSource.ListenerAdapter
        implements XSQLAggregatedDataSource.Listener
    {
        @Override
        public void dataSourceTableChanged(XSQLAggregatedDataSource sender, XSQLAggregationTable table)
        {
        }
    }
    
    public interface Factory extends IFactory<XSQLAggregatedDataSource>
    {
        @Override
        public XSQLAggregatedDataSource create();

        /**
         * Creates a data source from a JDBC URL without a catalog.
         */
        public default XSQLAggregatedDataSource create(
            String label,
            String jdbcURL,
            String schema,
            String table)
        {
            // The JDBC URL is wrapped in a ConnectionInfo and the catalog is passed as null.
            return create(label, new ConnectionInfo(jdbcURL), null, schema, table);
        }

        public default XSQLAggregatedDataSource create(
            String label,
            ConnectionInfo connectionInfo,
            String catalog,
            String schema,
            String table)
        {
            // Defaults: join auto-discovery is off, and maxRows takes DEFAULT_VALUE from the
            // inherited max-rows setting.
            return create(label, connectionInfo, catalog, schema, table, false, DEFAULT_VALUE);
        }

        /**
         * Full form that the convenience overloads delegate to; it must be implemented.
         */
        public XSQLAggregatedDataSource create(
            String label,
            ConnectionInfo connectionInfo,
            String catalog,
            String schema,
            String table,
            boolean autoDiscoverJoins,
            int maxRows);

        /**
         * Builds a source from an SQL view statement rather than from catalog, schema and table
         * names.
         */
        public XSQLAggregatedDataSource createWithView(
            String label,
            ConnectionInfo connectionInfo,
            String viewSQL);
    }

    /**
     * @deprecated
     * @return the list of table names associated with this data source
     */
    @Deprecated
    public List<String> getTableNames();

    /**
     * @deprecated
     * @return TRUE if the data source allows tables to be added
     */
    @Deprecated
    public boolean canAddTable();

    /**
     * Add the named table to the list of tables associated with this data source<br>
     * <br>
     * @deprecated use {@link XSQLAggregationTable#join(String, String, String)} instead
     * @param tableName the name of the table to add
     */
    @Deprecated
    public void addTable(String tableName);

    /**
     * @deprecated
     * @return TRUE if the data source allows tables to be removed
     */
    @Deprecated
    public boolean canRemoveTable();

    /**
     * Remove the named table from this data source
     * <br>
     * @deprecated use {@link XSQLAggregationTable#removeJoin(XSQLAggregationJoinTable)} on the correct table instead
     * @param tableName
     */
    @Deprecated
    public void removeTable(String tableName);

    /**
     * @return the catalog used by the table
     */
    public String getCatalog();

    /**
     * @param catalog the catalog to use
     */
    public void setCatalog(String catalog);

    /**
     * @return the schema used by the table
     */
    public String getSchema();

    /**
     * @param schema the schema to use
     */
    public void setSchema(String schema);

    /**
     * @return TRUE if joins to related tables are discovered automatically
     */
    public boolean isAutoDiscoverJoins();
    
    /**
     * @param autoDiscoverJoins TRUE to discover joins to related tables automatically
     */
    public void setAutoDiscoverJoins(boolean autoDiscoverJoins);

    /**
     * Narrows the inherited table type to the SQL aggregation table.
     */
    @Override
    public XSQLAggregationTable getTable();

    public String getTableName();

    /**
     * @param tableName
     */
    public void setTable(String tableName);
    
    /**
     * SQL text of the source; paired with setSQL below.
     */
    public String getSQL();
    
    public void setSQL(String sql);    
}
