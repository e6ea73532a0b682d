package com.sytalin.core.iapi.view.spreadsheet;

/** Stand-in for the host's or the maker's com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjectionNodeRange: only what the plug-ins call. */
import com.sytalin.engine.api.QNode;

public interface QInternalFullProjectionNodeRange extends QInternalProjectionNodeRange {
	QInternalFullProjection getProjection();

	QInternalAxisNode<? extends QNode> getTarget();

	QNode getTargetEndNode();
}
