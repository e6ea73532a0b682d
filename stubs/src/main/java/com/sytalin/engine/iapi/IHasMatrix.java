package com.sytalin.engine.iapi;

/** Stand-in for the host's or the maker's com.sytalin.engine.iapi.IHasMatrix: only what the plug-ins call. */
import com.sytalin.engine.api.QMatrix;

public interface IHasMatrix {
	QMatrix getMatrix();
}
