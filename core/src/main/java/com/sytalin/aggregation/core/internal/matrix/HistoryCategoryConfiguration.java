/*
 * Configures a history category. It keeps the inherited name and axis handling, supplies its own
 * localized default name, ignores source changes and adds one child item to each category it
 * realizes.
 */
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QHistoryCategoryConfiguration;
import com.sytalin.engine.api.QCategory;

public class HistoryCategoryConfiguration
    extends ImportCategoryConfiguration<HistoryCategoryConfiguration>
    implements QHistoryCategoryConfiguration
{
    public static final String DEFAULT_HISTORY_CATEGORY_NAME = Messages.getString("HistoryCategoryConfiguration_DefaultHistoryCategoryName");

    @Override
    public HistoryCategoryConfiguration changedSource(IAggregatedDataSource source)
    {
        // The source argument is ignored and the configuration is returned unchanged.
        return this;
    }

    @Override
    public String getDefaultCategoryName()
    {
        return DEFAULT_HISTORY_CATEGORY_NAME;
    }

    @Override
    public QCategory realize()
    {
        // The base class creates the category with its axis hint and name; exactly one child item
        // is then added.
        QCategory cat = super.realize();
        cat.createChildItem();
        return cat;
    }
}
