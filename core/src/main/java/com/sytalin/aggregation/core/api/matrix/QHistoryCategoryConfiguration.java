package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.internal.matrix.HistoryCategoryConfiguration;

/**
 * Captures the configuration for a History category.
 */
public interface QHistoryCategoryConfiguration extends QImportCategoryConfiguration {

    /**
     * Returns a new HistoryCategoryConfiguration on each call. The registry builds the same class
     * for the "history" key.
     */
    static QHistoryCategoryConfiguration create() {
        return new HistoryCategoryConfiguration();
    }

    /**
     * Create a new configuration with the category name changed
     * 
     * @param name
     * @return a brand 🆕 <code>QHistoryCategoryConfiguration</code>
     */
    @Override
    QHistoryCategoryConfiguration changedCategoryName(String name);

    /**
     * Create a new configuration with the source changed
     * 
     * @param source
     * @return a brand 🆕 <code>QHistoryCategoryConfiguration</code>
     */
    @Override
    QHistoryCategoryConfiguration changedSource(IAggregatedDataSource source);

    /**
     * Narrows the return type, so callers need no cast from the base clone.
     */
    @Override
    QHistoryCategoryConfiguration clone();

}
