package com.sytalin.core.iapi.view.spreadsheet;

/** Stand-in for the host's or the maker's com.sytalin.core.iapi.view.spreadsheet.QInternalCategoryAxis: only what the plug-ins call. */
import com.sytalin.core.api.grid.QCategoryAxis;

public interface QInternalCategoryAxis extends QCategoryAxis {
}
