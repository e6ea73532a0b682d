package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.internal.matrix.DataItemCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;

import java.util.List;

/**
 * A 'category' whose items are summarized fields in the source data set.
 */
public interface QDataItemCategory extends QDataImportCategory, IHasDataItems {

    /**
     * Shared factory bound to the internal DataItemCategory implementation. It is created once,
     * when the interface is initialized.
     */
    Factory cFactory = new DataItemCategory.Factory();

    /**
     * Localized once, when the interface is initialized, so a later change of language does not
     * change this name.
     */
    String DEFAULT_CATEGORY_NAME = Messages.getString("QDataItemCategory_DefaultCategoryName");

    /**
     * Unlike the default category name, this one is marked NON-NLS and never translated, so it can
     * be matched as a fixed string.
     */
    String cSummarizationDescriptorName = "Summarization Method"; //$NON-NLS-1$

    interface Factory {
        QDataItemCategory create(List<SummarizedField> dataItems);

        QDataItemCategory find(QMatrix matrix);
    }

    List<QDataItem> getDataItems(QAggregationMatrix matrix);

    /**
     * @deprecated use {@link #getDataItems(QAggregationMatrix)}
     * @return
     */
    @Override
    @Deprecated(since = "25.1.0")
    List<QDataItem> getDataItems();

    /**
     * Takes the matrix, like getDataItems(QAggregationMatrix), because the answer is asked for a
     * particular matrix.
     */
    boolean hasDataItems(QAggregationMatrix matrix);

    /**
     * Set the summarized field of the given item, making it a data item.
     * 
     * @param item
     * @param field
     * @return
     */
    QDataItem setSummarizedField(QItem item, SummarizedField field);

    /**
     * Return the aggregation source of the first data item summarized field.
     * 
     * @deprecated use getDataSources, not getDataSource!
     * @return
     */
    @Override
    @Deprecated(since = "25.1.0")
    IAggregatedDataSource getDataSource();

    /**
     * Return the aggregation sources being summarized.
     * 
     * @return
     */
    List<IAggregatedDataSource> getDataSources();

}
