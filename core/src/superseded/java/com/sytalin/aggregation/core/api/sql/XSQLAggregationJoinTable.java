/*
 * A table joined to a parent table through a parent column and a child column. Its relationship
 * says which side is primary, or that both are peers.
 */
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.IHasParentTable;

public interface XSQLAggregationJoinTable extends XSQLAggregationTable, IHasParentTable
{
	public static enum Relationship
	{
		ParentIsPrimary,
		ChildIsPrimary,
		Peers
	}
	
	public XSQLAggregationTable	getParentTable();
	public String				getParentColumn();
	public String				getChildColumn();
	public Relationship			getRelationship();
}
