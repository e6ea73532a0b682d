/*
 * Declares the category that holds a matrix's data items, each built from a SummarizedField and
 * inserted at an index. cFactory, backed by DataItemCategory.Factory, creates a category for a
 * QCategory and QMatrix or finds the one for a QMatrix.
 */
package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.internal.matrix.DataItemCategory;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;

import java.util.List;

public interface QDataItemCategory {
  /**
   * The create overloads differ only in taking one count field, a list of them, or none.
   */
  public static interface Factory {
    public QDataItemCategory create(QCategory category, QMatrix matrix,
        SummarizedField countField);

    public QDataItemCategory create(QCategory category, QMatrix matrix,
        List<SummarizedField> countFields);

    public QDataItemCategory create(QCategory category, QMatrix matrix);

    public QDataItemCategory find(QMatrix matrix);
  }

  public static final QDataItemCategory.Factory cFactory = new DataItemCategory.Factory();

  public static final String cSummarizationDescriptorName = "Summarization Method";

  public QCategory getCategory();

  public List<QDataItem> getDataItems();

  public boolean hasDataItems();

  public boolean canAddItem();

  public QDataItem addItem(int index, SummarizedField countField);

  /**
   * Inserts several fields starting at one index and returns the created items as a list.
   */
  public List<QDataItem> addItems(int index, List<SummarizedField> countFields);

  public void unlink();
}
