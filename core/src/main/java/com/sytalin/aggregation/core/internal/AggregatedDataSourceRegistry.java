/*
 * Singleton registry of predefined data source factories, filled from the
 * "predefinedAggregatedDataSources" extension point, that can build one data source per registered
 * factory. The data source manager calls createRegisteredDataSources when it is built for a model
 * and adds each returned source to its list, so every model manager gets its own fresh instances
 * rather than shared ones.
 */
package com.sytalin.aggregation.core.internal;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.XAggregationDataSourceExtensionRegistry;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.iapi.Printf;
import com.subx.general.core.iapi.SoftException;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.factory.AbstractFactoryExtensionRegistry;

import java.util.List;

public class AggregatedDataSourceRegistry extends AbstractFactoryExtensionRegistry<IAggregatedDataSource> implements XAggregationDataSourceExtensionRegistry {
	private static AggregatedDataSourceRegistry sInstance = new AggregatedDataSourceRegistry();
	public static AggregatedDataSourceRegistry instance() { return sInstance; }
	
	/**
	 * Builds a new list on each call, in the order getFactories yields the factories; with no
	 * factories registered the result is empty.
	 */
	public List<IAggregatedDataSource> createRegisteredDataSources() {
		List<IAggregatedDataSource> result = CollectionUtilities.createArrayList();
		for(IFactory<? extends IAggregatedDataSource> factory : getFactories()){
			try{
				result.add(factory.create());
			}catch (Exception e) {
				// A factory whose create throws contributes nothing to the list; the failure is
				// handed to SoftException.raise with the factory's label in the message and the
				// original exception attached.
				SoftException.raise("com.sytalin.aggregation.core.internal.AggregationDataSourceRegistry",
						Printf.format("Unable to create data source {0}",factory.getLabel()),e);
			}			
		}
		return result;
	}
	
	protected String getExtensionPoint() { return "predefinedAggregatedDataSources"; }
	protected String getNamespace() { return "com.sytalin.aggregation.core"; }
	public Class<IAggregatedDataSource> getProducedType() { return IAggregatedDataSource.class; }

}
