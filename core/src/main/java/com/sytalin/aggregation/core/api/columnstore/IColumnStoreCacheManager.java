package com.sytalin.aggregation.core.api.columnstore;

import com.subx.general.core.api.XServiceProviderRegistry;
import com.subx.general.data.core.api.XTwoDimensionalDataSourceConfiguration;

import java.io.File;

public interface IColumnStoreCacheManager {
    /**
     * Resolved as a singleton through the service provider registry, so every caller gets the one
     * registered manager instead of building its own.
     */
    static IColumnStoreCacheManager getInstance() {
        return XServiceProviderRegistry.INSTANCE.getSingletonService(IColumnStoreCacheManager.class);
    }

    /**
     * get a directory to store columstore data for the given configuration.
     * <p>
     * For a given configuration the directory will always be the same, persistent across calls and application sessions,
     * as well as across changes made to the confligration, with the exception of the affects of clearTableDirectory.
     * 
     * @param aConfiguration
     * @return
     */
    File getTableDirectory(XTwoDimensionalDataSourceConfiguration aConfiguration);

    /**
     * clear the cache of the given configuration, if it exists. This is equivilant to dropping a table from a DBMS
     * 
     * @param aConfiguration
     */
    void clearTableDirectory(XTwoDimensionalDataSourceConfiguration aConfiguration);
}
