/*
 * Defines an aggregated data source that is backed by a two-dimensional data source and also needs
 * a model. It exposes that source, its configuration and a factory id, lets the source be
 * replaced, and has a shared factory that builds instances from nothing, from a source, or from a
 * factory id and a source.
 */
package com.sytalin.aggregation.core.api;

import com.sytalin.aggregation.core.internal.columnstore.ColumnStoreAggregatedDataSource;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.XTwoDimensionalDataSourceConfiguration;

public interface XTwoDimensionalDataAggregatedDataSource extends IAggregatedDataSource, INeedsModel {

    /**
     * The shared factory is a ColumnStoreAggregatedDataSource.Factory, so instances created
     * through cFactory come from the column-store implementation.
     */
    public final static Factory cFactory = new ColumnStoreAggregatedDataSource.Factory();

    ITwoDimensionalDataSource getDataSource();
    XTwoDimensionalDataSourceConfiguration getSourceConfiguration();
    String getDataSourceFactoryId();

    void setDataSource(ITwoDimensionalDataSource dataSource);

    interface Factory extends IFactory<XTwoDimensionalDataAggregatedDataSource> {
        @Override
        public XTwoDimensionalDataAggregatedDataSource create();

        public XTwoDimensionalDataAggregatedDataSource create(ITwoDimensionalDataSource dataSource);

        public XTwoDimensionalDataAggregatedDataSource create(String factoryId, ITwoDimensionalDataSource dataSource);
    }
}
