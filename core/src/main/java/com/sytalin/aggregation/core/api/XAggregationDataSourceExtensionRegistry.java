/*
 * Contract that creates the registered aggregated data sources, exposed through one shared
 * instance from AggregatedDataSourceRegistry.instance().
 */
package com.sytalin.aggregation.core.api;

import com.sytalin.aggregation.core.internal.AggregatedDataSourceRegistry;

import java.util.List;

public interface XAggregationDataSourceExtensionRegistry
{
    public final static XAggregationDataSourceExtensionRegistry cInstance = AggregatedDataSourceRegistry.instance();

    List<IAggregatedDataSource> createRegisteredDataSources();
}
