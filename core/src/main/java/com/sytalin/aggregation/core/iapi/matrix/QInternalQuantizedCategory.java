/*
 * Quantized import category that reports whether a grouping field can be added, either to the
 * category or to a given group, and lists its secondary quantized fields.
 */
package com.sytalin.aggregation.core.iapi.matrix;

import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.engine.api.QGroup;

import java.util.List;

public interface QInternalQuantizedCategory extends QQuantizedCategory, QInternalDataImportCategory {
  boolean canAddGroupingField(QuantizedField field, boolean useUnassignedCategory);

  boolean canAddGroupingField(QGroup group, QuantizedField field, boolean useUnassignedCategory);

  List<QuantizedField> getSecondaryQuantizedFields();
}
