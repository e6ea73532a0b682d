/*
 * Contract for a store of aggregated data sources grouped by configuration scope, with one shared
 * instance. Callers list the scopes, read the sources for one scope or for all of them, or look
 * one up by name. canChange is asked per scope alongside addSource and removeSource.
 */
package com.sytalin.aggregation.core.api;

import com.sytalin.aggregation.core.internal.DataSourceLibrary;
import com.subx.general.core.api.plugin.ConfigurationScope;

import java.util.List;

public interface XAggregatedDataSourceLibrary
{
    /**
     * Shared instance taken from the internal library class when this interface is initialized.
     */
    public final static XAggregatedDataSourceLibrary cInstance = DataSourceLibrary.cInstance;

    List<ConfigurationScope> getAvailableScopes();

    List<IAggregatedDataSource> getAllSources();

    List<IAggregatedDataSource> getSources( ConfigurationScope scope );

    IAggregatedDataSource getDataSource( ConfigurationScope scope, String name );

    boolean canChange( ConfigurationScope scope );

    void addSource( ConfigurationScope scope, IAggregatedDataSource source );

    void removeSource( ConfigurationScope scope, IAggregatedDataSource source );
}
