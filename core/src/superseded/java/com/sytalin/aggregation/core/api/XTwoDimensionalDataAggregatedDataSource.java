/*
 * Cached aggregated data source backed by a two-dimensional data source, which setDataSource can
 * replace. Its shared factory is the column-store implementation's Factory. That factory creates a
 * source empty, from a data source, or from a name and a data source. Listeners get an extra
 * dataDidRefresh callback on top of the base data source events.
 */
package com.sytalin.aggregation.core.api;

import com.sytalin.aggregation.core.internal.columnstore.ColumnStoreAggregatedDataSource;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;

public interface XTwoDimensionalDataAggregatedDataSource extends ICachedAggregatedDataSource
{
    public final static Factory cFactory = new ColumnStoreAggregatedDataSource.Factory();

    public interface Factory extends IFactory<XTwoDimensionalDataAggregatedDataSource>
    {
        XTwoDimensionalDataAggregatedDataSource create();

        XTwoDimensionalDataAggregatedDataSource create( ITwoDimensionalDataSource dataSource );

        XTwoDimensionalDataAggregatedDataSource create( String name, ITwoDimensionalDataSource dataSource );
    }

    public interface Listener extends IAggregatedDataSource.Listener
    {
        void dataDidRefresh( XTwoDimensionalDataAggregatedDataSource source );
    }

    /**
     * Inherits the base no-op callbacks and adds a no-op refresh, so a listener overrides only the
     * callbacks it needs.
     */
    public static class ListenerAdapter extends IAggregatedDataSource.ListenerAdapter implements Listener
    {
        @Override
        public void dataDidRefresh( XTwoDimensionalDataAggregatedDataSource source )
        {
        }
    }

    ITwoDimensionalDataSource getDataSource();

    void setDataSource( ITwoDimensionalDataSource dataSource );
}
