package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;

public interface QDataImportCategory {

    /**
     * All data import categories are linked to a data source
     * 
     * @return
     */
    IAggregatedDataSource getDataSource();

    /**
     * check if the underlying {@link IAggregatedDataSource} is the data source of the given
     * {@link QAggregationMatrix}
     * 
     * @param m
     * @return
     */
    default boolean isDataImportCategoryInMatrix(QAggregationMatrix m) {
        // Compares sources by identity, not equals, so an equal but distinct source object counts
        // as a different source. A null matrix gives false.
        return (m != null) && ((m.getDataSource() == getDataSource()));
    }

    /**
     * The category this import category represents.
     * 
     * @return
     */
    QCategory getCategory();

    /**
     * Return if the item in the category is a member of the underlying dataset.
     * 
     * @param candidate
     * @param matrix
     * @return
     */
    boolean isImportItem(QItem candidate, QAggregationMatrix matrix);

    /**
     * Empty by default, so categories with nothing to detach need not override either unlink.
     */
    default void unlink() {
    }

    // a convenience un-link function for use when a new data set is set on the aggregation matrix
    default void unlink(IAggregatedDataSource source) {
    };

}
