package com.sytalin.core.iapi.view.spreadsheet;

/** Stand-in for the host's or the maker's com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjectionCellRange: only what the plug-ins call. */
public interface QInternalFullProjectionCellRange {
	QInternalFullProjection getProjection();

	boolean isSingleCell();

	CellIterator getCellIterator();
}
