package com.sytalin.core.api.view;

/** Stand-in for the host's or the maker's com.sytalin.core.api.view.QModelingMatrixView: only what the plug-ins call. */
import com.sytalin.core.api.grid.QFullProjection;

public interface QModelingMatrixView extends QProjectedView {
	QFullProjection getProjection();
}
