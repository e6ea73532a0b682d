/*
 * Internal face of an aggregation matrix that adds data-source updates, batch-update bracketing,
 * auto-update control, history and all-rows categories, configuration flags and warning handling
 * to the public matrix interface.
 */
package com.sytalin.aggregation.core.iapi.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.core.iapi.general.IHasWarningLevel;
import com.sytalin.engine.api.QCategory;

import java.util.Optional;
import java.util.stream.Stream;

public interface QInternalAggregationMatrix extends QAggregationMatrix, IHasWarningLevel {

  public void update(IAggregatedDataSource aDataSource);

  Optional<QImportHistoryCategory> getHistoryCategory();

  Stream<? extends QCategory> getNonImportCategories();

  boolean isNonImportCategory(QCategory aCategory);

  void clearDataRangesIfDesired();

  void autoUpdateData();

  QInternalAllRowsCategory getRowCategory();

  /**
   * Opens a batch of changes that endBatchUpdate closes; the import categories' same-named
   * defaults set and clear a per-category batch flag.
   */
  void beginBatchUpdate();

  void endBatchUpdate();

  void updateAutoUpdateStatus();

  boolean isNewConfiguration();

  void setNewConfiguration(boolean newConfiguration);

  void forceWarningReparse();

  boolean keepsHistoricalData();

  QQuantizedCategory setFieldOnCategory(QCategory category, QuantizedField field);
}
