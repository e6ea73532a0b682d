/*
 * Common contract for anything that can report its aggregated data source.
 */
package com.sytalin.aggregation.core.api;

public interface IHasSource
{
	public IAggregatedDataSource getSource();
}
