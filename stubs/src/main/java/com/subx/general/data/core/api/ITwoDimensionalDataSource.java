package com.subx.general.data.core.api;

/** Stand-in for the maker's ITwoDimensionalDataSource (com.subx.general.data.core.api): a source of two-dimensional data kept as a configuration. */

import com.subx.general.core.api.collection.NameValuePair;
import com.subx.general.data.core.api.auth.IAuthInfoContext;

public interface ITwoDimensionalDataSource {
	public ITwoDimensionalDataSourceFactory<? extends ITwoDimensionalDataSource> getFactory();

	public ITwoDimensionalData getData(IAuthInfoContext context) throws TwoDimensionalDataSourceException;

	public NameValuePair[] getDescription();

	public void storeConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context);

	public void readConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context);

	public default void updateConfigurationForWrite(XTwoDimensionalDataSourceConfiguration config, Object context) {
		storeConfiguration(config, context);
	}

	/** The time the data last changed, or 0 when unknown. */
	public default long getLastModified() {
		return 0;
	}

	public default boolean canExport() {
		return true;
	}

	public void shutdown();
}
