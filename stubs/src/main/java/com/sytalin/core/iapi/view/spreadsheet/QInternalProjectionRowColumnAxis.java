package com.sytalin.core.iapi.view.spreadsheet;

/** Stand-in for the host's or the maker's com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionRowColumnAxis: only what the plug-ins call. */
import com.sytalin.core.api.grid.QProjectionRowColumnAxis;

public interface QInternalProjectionRowColumnAxis extends QProjectionRowColumnAxis {
	int itemLocationAt(int index);
}
