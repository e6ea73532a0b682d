package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.internal.sql.SQLAggregationTable;
import com.sytalin.aggregation.core.internal.sql.SQLCustomField;

import java.sql.SQLException;

public interface XSQLCustomField extends XSQLField
{
    /**
     * Get the SQL used to return this field in a query
     * @param tableAlias the table alias to use
     * 
     * @return the field SQL used in the actual query
     */
    public String getSQL(String tableAlias);

    public String getRawSQL();

    public void setRawSQL(String sql) throws SQLException;

    public void setName(String aName);
    
    /**
     * Validation helper for custom field SQL: the SQL is accepted when parseSQL returns without an
     * SQLException.
     */
    public static class Util
    {
        /**
         * Attempt to parse sql for error checking.
         * @param sql 
         * @param table 
         * @throws SQLException 
         */
        public static void parseSQL(String sql, XSQLAggregationTable table) throws SQLException
        {
            // Only SQLAggregationTable instances can be checked; any other table type throws
            // ClassCastException here.
            SQLAggregationTable sqlTable = (SQLAggregationTable)table;
            // constructing a throwaway field parses the SQL
            new SQLCustomField(sqlTable, "TEST_FIELD_", sql);
        }
    }    
    
}
