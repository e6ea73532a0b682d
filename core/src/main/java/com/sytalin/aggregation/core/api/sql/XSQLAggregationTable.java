package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.IAggregationTable;

import java.sql.SQLException;
import java.util.List;

/**
 * A table in an SQL data source. Joins and calculated fields are added and removed through it, and
 * each change has a matching can... query (canAddJoin, canRemoveJoin, canAddCalculatedField,
 * canRemoveField) to consult first. depth is 0 for the base table and counts the joins between
 * this table and it.
 */
public interface XSQLAggregationTable
    extends IAggregationTable
{
    /**
     * Get the data source for this table
     */
    @Override
    public XSQLAggregatedDataSource getSource();

    // -- join tables

    public List<? extends XSQLAggregationJoinTable> getJoinedTables();

    /**
     * 
     * @return TRUE if you can add a join to another table
     */
    public boolean canAddJoin();

    /**
     * Performs valid joins on a table
     * @param parentColumn the column on the base table we reference in this join
     * @param childTableName the other table we want to join to
     * @param childColumn the column on the child table being joined
     * @return the new join table
     */
    public XSQLAggregationJoinTable join(String parentColumn, String childTableName, String childColumn);

    /**
     * Performs valid joins on a table
     * @param parentColumn the column on the base table we reference in this join
     * @param childTableName the other table we want to join to
     * @param childColumn the column on the child table being joined
     * @param relationship the relationship between the two tables
     * @return the new join table
     */
    public XSQLAggregationJoinTable join(String parentColumn, String childTableName,
            String childColumn, XSQLAggregationJoinTable.Relationship relationship);

    /**
     * @param join
     * @return TRUE if the join can be removed from the table
     */
    public boolean canRemoveJoin(XSQLAggregationJoinTable join);

    /**
     * 
     * Removes a join from a table
     * @param join
     */
    public void removeJoin(XSQLAggregationJoinTable join);

    // -- fields in this table

    /**
     * @return TRUE if the table allows adding of calculated columns
     */
    public boolean canAddCalculatedField();
    
    /** 
     * Add a custom field to the table with the specified name and SQL
     * @param name 
     * @param sql 
     * @return 
     * @throws SQLException
     */
    public XSQLCustomField addCalculatedField(String name, String sql) throws SQLException;

    /**
     * @return TRUE if the field can be removed from the table 
     */
    public boolean canRemoveField(XSQLField field);
    
    /**
     * Removes a custom field from a table
     * @param field the field to be removed
     */
    public void removeField(XSQLField field);
    
    /** Return the number of joins between this table and the base table where depth == 0 */
    public int depth();
}
