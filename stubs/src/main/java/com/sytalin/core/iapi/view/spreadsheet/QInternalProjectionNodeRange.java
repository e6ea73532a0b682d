package com.sytalin.core.iapi.view.spreadsheet;

/** Stand-in for the host's or the maker's com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionNodeRange: only what the plug-ins call. */
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QNode;
import com.sytalin.engine.api.QNodeRange;

public interface QInternalProjectionNodeRange extends QNodeRange {
	QInternalProjection getProjection();

	QNode getTargetStartNode();

	boolean isSingleCategorySelection();

	long getCellCount();

	QInternalProjectionNodeRange createViaSelection(QItem item, boolean extend, boolean toggle);
}
