package com.sytalin.core.iapi.view.spreadsheet;

/** Stand-in for the host's or the maker's com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection: only what the plug-ins call. */
import com.sytalin.core.api.grid.QFullProjection;
import com.sytalin.engine.api.QCategory;

public interface QInternalFullProjection extends QFullProjection, QInternalProjection {
	QInternalCategoryAxis getRowAxis();

	QInternalCategoryAxis getColumnAxis();

	QInternalCategoryAxis getPageAxis();

	QInternalCategoryAxis getAxisOf(QCategory category);
}
