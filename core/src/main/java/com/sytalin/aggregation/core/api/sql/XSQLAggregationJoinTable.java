/*
 * Describes a table joined to a parent table on one parent and child column pair, with an enum
 * naming which side, if either, is primary.
 */
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.IHasParentTable;

public interface XSQLAggregationJoinTable
    extends XSQLAggregationTable, IHasParentTable
{
    public enum Relationship
    {
        ParentIsPrimary,
        ChildIsPrimary,
        Peers
    }

    @Override
    public XSQLAggregationTable getParentTable();

    public String getParentColumn();

    public XSQLAggregationTable getChildTable();

    public String getChildColumn();
    
    public Relationship getRelationship();
}
