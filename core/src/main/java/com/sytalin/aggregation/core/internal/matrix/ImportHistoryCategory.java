/*
 * Wraps an engine category that carries a history data source property and presents it as an
 * import history category. The nested Adapter makes such a wrapper on request and reports the
 * interface it supports. The wrapper reads and replaces the data source property, and rebuilds a
 * history configuration from the category's current name and axis.
 */
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QHistoryCategoryConfiguration;
import com.sytalin.aggregation.core.iapi.matrix.QImportHistoryCategory;
import com.sytalin.aggregation.core.iapi.matrix.QInternalDataImportCategory;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;
import com.sytalin.core.internal.view.spreadsheet.ProjectionAxisAbstract;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.iapi.QInternalCategory;
import com.subx.general.core.api.adaptable.IAdapter;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.util.ObjectUtilities;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

public class ImportHistoryCategory
    implements QImportHistoryCategory
{
    /**
     * Wrapped, not copied: every read and write goes straight to this category.
     */
    private QInternalCategory category;

    /**
     * Accepts only QInternalCategory objects whose history data source property is non-null. For
     * anything else adapt returns null and getAllInterfaces returns an empty set.
     */
    public static class Adapter
        implements IAdapter
    {
        private Optional<QInternalCategory> getCategory(Object object)
        {
            // A null object becomes an empty Optional, and a category without the history property
            // is filtered out.
            return CollectionUtilities.restrict(Optional.ofNullable(object), QInternalCategory.class)
                .filter(cat -> cat.get(Properties.HISTORY_DATA_SOURCE_PROPERTY) != null);
        }

        @Override
        public <T> T adapt(Object object,
                           Class<T> clazz)
        {
            // The requested class must be a supertype of ImportHistoryCategory, such as
            // QImportHistoryCategory or Object, or the result is null. Each successful call builds
            // a new wrapper.
            return getCategory(object)
                .filter(__ -> clazz.isAssignableFrom(ImportHistoryCategory.class))
                .map(ImportHistoryCategory::new).map(clazz::cast).orElse(null);
        }

        @Override
        public Set<Class<?>> getAllInterfaces(Object object)
        {
            // The raw Set cast lets a set of one interface class fit the declared return type.
            return (Set)ObjectUtilities.cast(getCategory(object)
                .map(__ -> Collections.singleton(QImportHistoryCategory.class))
                .orElseGet(Collections::emptySet));
        }
    }

    public ImportHistoryCategory(QInternalCategory category)
    {
        this.category = category;
    }

    @Override
    public IAggregatedDataSource getDataSource()
    {
        return category.get(Properties.HISTORY_DATA_SOURCE_PROPERTY);
    }

    @Override
    public QCategory getCategory()
    {
        return category;
    }

    @Override
    public QHistoryCategoryConfiguration getConfigurationIn(QInternalFullProjection projection)
    {
        // The current name is always stored as a changed name, even when it equals the default, so
        // realizing the configuration reproduces the name. The cast below only works if create()
        // returns a HistoryCategoryConfiguration.
        QHistoryCategoryConfiguration config=QHistoryCategoryConfiguration.create()
            .changedCategoryName(category.getName());
        // The axis hint is copied only when the category lies on a ProjectionAxisAbstract axis.
        // Otherwise the configuration keeps its default, "column".
        if(projection!=null && projection.getAxisOf(category) instanceof ProjectionAxisAbstract)
        {
            ((HistoryCategoryConfiguration)config).axisHint(((ProjectionAxisAbstract)projection.getAxisOf(category)).getAxisHint());
        }

        return config;
    }

    @Override
    public QInternalDataImportCategory updateForDataSourceChange(QAggregationMatrix aggMatrix,
                                                                 IAggregatedDataSource oldDataSource,
                                                                 IAggregatedDataSource newDataSource,
                                                                 boolean removeUnmapped)
    {
        // Only repoints the property to the new source. The matrix, the old source and
        // removeUnmapped are not used, and the same wrapper is returned.
        category.set(Properties.HISTORY_DATA_SOURCE_PROPERTY, newDataSource);
        return this;
    }

    @Override
    public boolean isImportItem(QItem item,
                                QAggregationMatrix matrix)
    {
        // Every item counts as an import item, whatever the matrix.
        return true;
    }
}
