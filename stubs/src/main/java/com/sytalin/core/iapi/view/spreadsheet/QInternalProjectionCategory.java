package com.sytalin.core.iapi.view.spreadsheet;

/** Stand-in for the host's or the maker's com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionCategory: only what the plug-ins call. */
import com.sytalin.core.api.grid.range.QProjectionCategory;

public interface QInternalProjectionCategory extends QProjectionCategory {
	QInternalProjection getProjection();
}
