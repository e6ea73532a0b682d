/*
 * Per-model manager of aggregated data sources, which accepts listeners that are told when its
 * sources change. A manager is obtained for a QModel through cFactory, which delegates to
 * AggregatedDataSourceManager. Three permission constants name the get, add and remove checks.
 * Each can-method pairs with the operation it guards. getReferences lists the aggregation matrices
 * that refer to a given source.
 */
package com.sytalin.aggregation.core.api;

import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.internal.AggregatedDataSourceManager;
import com.sytalin.engine.api.QModel;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;
import com.subx.general.core.api.permission.XPermission;

import java.util.List;

public interface XAggregatedDataSourceManager extends INotifier
{
    public final static Factory cFactory = new Factory();

    /**
     * Each permission is keyed by this interface and a name. The get and add checks take no
     * argument (Void), while the remove check carries the source being removed.
     */
    public final static XPermission<XAggregatedDataSourceManager, Void> cCanGetDataSources = XPermission.cFactory.create( XAggregatedDataSourceManager.class, Void.class, "canGetDataSources" );
    public final static XPermission<XAggregatedDataSourceManager, Void> cCanAddDataSource = XPermission.cFactory.create( XAggregatedDataSourceManager.class, Void.class, "canAddDataSource" );
    public final static XPermission<XAggregatedDataSourceManager, IAggregatedDataSource> cCanRemoveDataSource = XPermission.cFactory.create(
            XAggregatedDataSourceManager.class, IAggregatedDataSource.class, "canRemoveDataSource" );

    static interface Listener extends IListener
    {
        /**
         * Receives the manager whose set of data sources changed.
         */
        void dataSourcesDidChange( XAggregatedDataSourceManager manager );
    }

    /**
     * Empty implementation, so a listener can extend it instead of implementing the callback
     * itself.
     */
    static class ListenerAdapter implements Listener
    {
        @Override
        public void dataSourcesDidChange( XAggregatedDataSourceManager manager )
        {
        }
    }

    static class Factory
    {
        /**
         * Delegates to the internal manager class's static lookup for the given model.
         */
        public XAggregatedDataSourceManager getManager( QModel model )
        {
            return AggregatedDataSourceManager.getManager( model );
        }
    }

    QModel getModel();

    boolean canGetDataSources();

    List<IAggregatedDataSource> getDataSources();

    boolean canAddDataSource();

    void addDataSource( IAggregatedDataSource source );

    boolean canRemoveDataSource( IAggregatedDataSource source );

    void removeDataSource( IAggregatedDataSource source );

    List<QAggregationMatrix> getReferences( IAggregatedDataSource source );
}
