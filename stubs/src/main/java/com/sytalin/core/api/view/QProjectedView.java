package com.sytalin.core.api.view;

/** Stand-in for the host's or the maker's com.sytalin.core.api.view.QProjectedView: only what the plug-ins call. */
import com.sytalin.core.api.grid.QProjection;

public interface QProjectedView {
	QProjection getProjection();
}
