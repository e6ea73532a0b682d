/*
 * Adds only a refresh operation to the aggregated data source contract.
 */
package com.sytalin.aggregation.core.api;

public interface ICachedAggregatedDataSource extends IAggregatedDataSource
{
	void refresh();
}
