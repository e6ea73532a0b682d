package com.sytalin.aggregation.core.api;

import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.internal.AggregatedDataSourceManager;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;
import com.subx.general.core.api.permission.XPermission;

import java.util.List;

/**
 * Per-model manager of aggregated data sources. Changes are reported to registered Listener
 * instances.
 */
public interface XAggregatedDataSourceManager extends INotifier {

    /** Factory used to obtain the manager for a model. */
    public static final Factory cFactory = new Factory();

    /** Access permission required in order to obtain the list of data sources available for use. */
    public static final XPermission<XAggregatedDataSourceManager,Void> cCanGetDataSources =
            XPermission.cFactory.create(XAggregatedDataSourceManager.class, Void.class, "canGetDataSources");

    /**
     * Takes no object argument (Void), so the check applies to adding any data source.
     */
    public static final XPermission<XAggregatedDataSourceManager,Void> cCanAddDataSource =
            XPermission.cFactory.create(XAggregatedDataSourceManager.class, Void.class, "canAddDataSource");

    /**
     * Parameterized by the data source being removed, so the check can differ per source.
     */
    public static final XPermission<XAggregatedDataSourceManager,IAggregatedDataSource> cCanRemoveDataSource =
            XPermission.cFactory.create(XAggregatedDataSourceManager.class, IAggregatedDataSource.class, "canRemoveDataSource");


    /**
     * The model this manager was obtained for through Factory.getManager.
     */
    public QModel getModel();

    /** Returns <code>true</code> iff you can obtain the current set of data sources in use. */
    boolean canGetDataSources();

    /**
     * @return A list of the data sources known to the manager.
     */
    List<IAggregatedDataSource> getDataSources();

    /**
     * @return <code>true</code> if the caller has the necessary permissions to add a data source
     */
    boolean canAddDataSource();

    /**
     * Adds a data source to the manager.
     * @param dataSource the data source in question.
     * @return The data source actually added. (Use {@link #hasEquivalentDataSource(IAggregatedDataSource)}
     * to test whether an equivalent data source is already present.)
     */
    IAggregatedDataSource addDataSource(IAggregatedDataSource dataSource);

    /**
     * Updates a data source already present in the manager.
     * @param dataSource the data source in question.
     */
    IAggregatedDataSource updateDataSource(IAggregatedDataSource dataSource);

    /**
     * Return <code>true</code> iff you can remove the given data source.
     * @param dataSource the data source in question.
     */
    boolean canRemoveDataSource(IAggregatedDataSource dataSource);

    /**
     * Remove the given data source.
     * @param dataSource the data source in question.
     */
    void removeDataSource(IAggregatedDataSource dataSource);

    /**
     * Obtain the list of aggregation matrices connected to the given aggregated data source.
     * @param dataSource the data source in question.
     * @return the aggregation matrices connected to the given aggregated data source.
     */
    List<QAggregationMatrix> getReferences(IAggregatedDataSource dataSource);

    /**
     * Return <code>true</code> if and only if the manager already holds a data source equivalent
     * to the given IAggregatedDataSource.
     * @param dataSource the IAggregatedDataSource in question.
     */
    boolean hasEquivalentDataSource(IAggregatedDataSource dataSource);

    boolean isLegalNameForSource(String name);

    boolean isLegalNameForQuery(String name);

    String getNameForQuery(QMatrix query);

    boolean setNameForQuery(QMatrix query, String name);

    /**
     * Runs the runnable while updates for the given data source are suppressed.
     */
    void performWithSuppressedUpdatesForDataSource(IAggregatedDataSource dataSource, Runnable runnable);

    boolean isSuppressAutoUpdate();

    /**
     * This {@code IListener} interface must be implemented by listeners of an {@code XAggregatedDataSourceManager}.
     */
    public static interface Listener extends IListener {

        /**
         * This method is invoked on the listener when the {@link IAggregatedDataSource IAggregatedDataSource} instances in
         * an {@code XAggregatedDataSourceManager} have changed due to removal and/or addition.
         * @param sender the {@code XAggregatedDataSourceManager}
         */
        public default void dataSourcesDidChange(XAggregatedDataSourceManager sender) {}

        /**
         * This method is invoked on the listener when the state of a data source in an {@code XAggregatedDataSourceManager} has changed
         * @param sender the {@code XAggregatedDataSourceManager}
         * @param dataSource the data source in the manager that has changed
         */
        public default void dataSourceDidChange(XAggregatedDataSourceManager sender, IAggregatedDataSource dataSource) {}

        /**
         * Like the other callbacks, this has an empty default, so listeners override only the
         * events they need.
         */
        public default void queryAdded(XAggregatedDataSourceManager manager, QAggregationMatrix query) {};

        public default void queryUnlinked(XAggregatedDataSourceManager manager, QAggregationMatrix query, IAggregatedDataSource dataSource) {};

        public default void queryNameChanged(XAggregatedDataSourceManager manager, QAggregationMatrix query) {};

    }

    /**
     * Every lookup goes through AggregatedDataSourceManager.getManager. cFactory is the single
     * shared instance.
     */
    class Factory {
        /** Obtain the manager for the given model. */
        public XAggregatedDataSourceManager getManager(QModel model) {
            return AggregatedDataSourceManager.getManager(model);
        }
    }
    
}
