/*
 * Lets an object report the aggregation table it belongs to.
 */
package com.sytalin.aggregation.core.api;

public interface IHasParentTable
{
	public IAggregationTable getParentTable();

}
