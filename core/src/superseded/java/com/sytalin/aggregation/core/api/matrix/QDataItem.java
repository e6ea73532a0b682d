/*
 * Declares a matrix data item that pairs an engine QItem with a SummarizedField; update refreshes
 * it against a given QAggregationMatrix.
 */
package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.engine.api.QItem;

public interface QDataItem {
  // ----- QDataItem methods -----

  public QItem getItem();

  public SummarizedField getField();

  public void update(QAggregationMatrix matrix);

  public boolean canSetField();

  public void setField(SummarizedField newField);

  public void unlink();
}
