package com.sytalin.core.iapi.view;

/** Stand-in for the host's or the maker's com.sytalin.core.iapi.view.QInternalProjectedView: only what the plug-ins call. */
import com.sytalin.core.api.view.QProjectedView;
import com.sytalin.engine.iapi.QInternalMatrix;

public interface QInternalProjectedView extends QProjectedView {
	QInternalMatrix getMatrix();
}
