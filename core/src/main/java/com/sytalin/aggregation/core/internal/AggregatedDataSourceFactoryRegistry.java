/*
 * Singleton registry of factories that produce aggregated data sources, filled from the
 * "aggregatedDataSources" extension point in the aggregation core namespace. Lookup and storage of
 * the factories come from the inherited extension registry.
 */
package com.sytalin.aggregation.core.internal;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.subx.general.core.iapi.factory.AbstractFactoryExtensionRegistry;

public class AggregatedDataSourceFactoryRegistry extends AbstractFactoryExtensionRegistry<IAggregatedDataSource> {
	
	/**
	 * Created eagerly when the class loads, so instance() never returns null and every caller
	 * shares this one registry.
	 */
	private static AggregatedDataSourceFactoryRegistry sInstance = new AggregatedDataSourceFactoryRegistry();
	public static AggregatedDataSourceFactoryRegistry instance() { return sInstance; }
	
	protected String getExtensionPoint() { return "aggregatedDataSources"; }
	protected String getNamespace() { return "com.sytalin.aggregation.core"; }
	public Class<IAggregatedDataSource> getProducedType() { return IAggregatedDataSource.class; }
}
