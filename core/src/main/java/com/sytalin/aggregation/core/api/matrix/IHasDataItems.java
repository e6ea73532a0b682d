/*
 * Declares an ordered list of data items, whether any exist, whether adding is allowed, and
 * inserting one or many summarized fields at an index.
 */
package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.SummarizedField;

import java.util.List;

public interface IHasDataItems {
    List<QDataItem> getDataItems();

    boolean hasDataItems();

    public boolean canAddDataItem();

    QDataItem addDataItem(int index, SummarizedField dataItem);

    List<QDataItem> addDataItems(int index, List<SummarizedField> all);
}
