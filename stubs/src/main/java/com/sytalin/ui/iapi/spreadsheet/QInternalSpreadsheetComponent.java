package com.sytalin.ui.iapi.spreadsheet;

import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionNodeRange;

/** Stand-in for the host's or the maker's com.sytalin.ui.iapi.spreadsheet.QInternalSpreadsheetComponent: only what the plug-ins call. */
public interface QInternalSpreadsheetComponent extends QSpreadsheetComponent {

	boolean canAutoSize(QInternalProjectionNodeRange range);

	void autoSize(QInternalProjectionNodeRange range, boolean includeHeaders);
}
