package com.sytalin.render.api.grid;

import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QNode;

/** Stand-in for the host's or the maker's com.sytalin.render.api.grid.QNodeContext: only what the plug-ins call. */
public interface QNodeContext {

	QNode getTargetNode();

	QMatrix getMatrix();
}
