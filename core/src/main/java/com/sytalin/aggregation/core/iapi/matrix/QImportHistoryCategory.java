/*
 * Import category that keeps history and exposes its history configuration as seen in a given full
 * projection.
 */
package com.sytalin.aggregation.core.iapi.matrix;

import com.sytalin.aggregation.core.api.matrix.QHistoryCategoryConfiguration;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;

public interface QImportHistoryCategory extends QInternalDataImportCategory {

    QHistoryCategoryConfiguration getConfigurationIn(QInternalFullProjection projection);

}
