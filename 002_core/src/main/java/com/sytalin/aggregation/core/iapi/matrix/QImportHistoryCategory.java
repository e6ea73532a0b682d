package com.sytalin.aggregation.core.iapi.matrix;

public interface QImportHistoryCategory extends QInternalDataImportCategory {

}
