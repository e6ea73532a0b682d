package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.internal.matrix.DataCategoryConfiguration;

import java.util.List;

/**
 * Captures the configuration for a Data Items category. The data items category has a special connections to the
 * underlying dataset so needs a specialized configuration class
 */
public interface QDataItemCategoryConfiguration extends QImportCategoryConfiguration {

    /**
     * Returns a new DataCategoryConfiguration on each call. The registry builds the same class for
     * the "data" key.
     */
    static QDataItemCategoryConfiguration create() {
        return new DataCategoryConfiguration();
    }

    List<SummarizedField> getDataItems();

    /**
     * Returns the data item configuration type, so calls can be chained without a cast.
     */
    QDataItemCategoryConfiguration dataItems(List<SummarizedField> fields);

    QDataItemCategoryConfiguration addDataItem(SummarizedField f);

    /**
     * pos indexes the list from getDataItems. isDataItemNameChanged and getDataItemName take the
     * same positions.
     */
    QDataItemCategoryConfiguration changedDataItemName(int pos, String name);

    boolean isDataItemNameChanged(int pos);

    String getDataItemName(int pos);

    /**
     * Create a new configuration with the category name changed
     * 
     * @param name
     * @return a brand 🆕 <code>QDataItemCategoryConfiguration</code>
     */
    @Override
    QDataItemCategoryConfiguration changedCategoryName(String name);

    /**
     * Create a new configuration with the source changed.
     * 
     * @param source
     * @return a brand 🆕 <code>QDataItemCategoryConfiguration</code>
     */
    @Override
    QDataItemCategoryConfiguration changedSource(IAggregatedDataSource source);

}
