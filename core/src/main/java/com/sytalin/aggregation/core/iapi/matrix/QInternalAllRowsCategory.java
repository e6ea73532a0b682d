/*
 * Category covering all rows of an imported source, with a flag for whether rows are appended.
 */
package com.sytalin.aggregation.core.iapi.matrix;

import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;

public interface QInternalAllRowsCategory extends QQuantizedCategory, QInternalDataImportCategory {

  boolean isAppendRows();

  void setAppendRows(boolean aBoolean);

}
