/*
 * Describes an item tied to one summarized field of a data source, with static lookups starting
 * from a plain item. Lookups go through the matrix's aggregation interface and delegate to
 * DataItem, while the node test reads only the item's properties. The field can be read, checked
 * for settability and replaced, and links to a data source can be queried or removed.
 */
package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.internal.matrix.DataItem;
import com.sytalin.aggregation.core.internal.matrix.Properties;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QNode;

/**
 * An item that also represents a measure fo the data source, with a 1:1 correspondence between them.
 */
public interface QDataItem {

    static QDataItem getDataItem(QItem item, QMatrix aMatrix) {
        QAggregationMatrix agMatrix = QAggregationMatrix.getAggregationMatrix(aMatrix);
        return getDataItem(item, agMatrix);
    }

    static QDataItem getDataItem(QItem item, QAggregationMatrix agMatrix) {
        return DataItem.getDataItem(item, agMatrix);
    }

    /**
     * A node counts as a data item when it is an item carrying either the state property or the
     * fields property, so no matrix is needed.
     */
    static boolean isDataItem(QNode node) {
        return node instanceof QItem && (node.get(Properties.cDataItemStateProperty) != null
                || node.get(Properties.DATA_ITEM_FIELDS_PROPERTY) != null);
    }

    QItem getItem();

    SummarizedField getField();

    boolean canSetField();

    /**
     * Always passes replace as true, so the second argument here only controls notification.
     */
    default void setField(SummarizedField field, boolean postEvent) {
        setField(field, true, postEvent);
    }

    void setField(SummarizedField field, boolean replace, boolean notify);

    boolean unlink(IAggregatedDataSource dataSource);

    void unlink();

    boolean referencesDataSource(IAggregatedDataSource source);

    IAggregatedDataSource getDataSource();

}
