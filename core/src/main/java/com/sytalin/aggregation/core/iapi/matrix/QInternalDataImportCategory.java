/*
 * Import category contract whose default methods keep a category to one update per batch, using a
 * batch flag and an updated-this-batch marker stored as category properties.
 */
package com.sytalin.aggregation.core.iapi.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataImportCategory;
import com.sytalin.aggregation.core.internal.matrix.Properties;
import com.sytalin.engine.api.QCategory;

public interface QInternalDataImportCategory extends QDataImportCategory {

  default void beginBatchUpdate() {
    QCategory cat = getCategory();
    cat.set(Properties.BATCH_UPDATE_PROPERTY, true);
    cat.set(Properties.UPDATED_THIS_BATCH_PROPERTY, null);
  }

  default void endBatchUpdate() {
    QCategory cat = getCategory();
    cat.set(Properties.BATCH_UPDATE_PROPERTY, null);
    cat.set(Properties.UPDATED_THIS_BATCH_PROPERTY, null);

  }

  default boolean shouldUpdate() {
    QCategory cat = getCategory();
    // In a batch, the first call finds no marker and returns true, then sets the marker so every
    // later call returns false until endBatchUpdate clears it; outside a batch every call returns
    // true.
    if (Boolean.TRUE.equals(cat.get(Properties.BATCH_UPDATE_PROPERTY))) {
      boolean needsUpdate = !Boolean.TRUE.equals(cat.get(Properties.UPDATED_THIS_BATCH_PROPERTY));
      cat.set(Properties.UPDATED_THIS_BATCH_PROPERTY, true);
      return needsUpdate;
    }
    return true;
  }

  QInternalDataImportCategory updateForDataSourceChange(QAggregationMatrix matrix,
      IAggregatedDataSource oldSource,
      IAggregatedDataSource newSource,
      boolean preserveSelection);

}
