package com.sytalin.core.api.grid;

/** Stand-in for the host's or the maker's com.sytalin.core.api.grid.QProjection: only what the plug-ins call. */
import com.sytalin.engine.api.QMatrix;

public interface QProjection {
	QMatrix getMatrix();
}
