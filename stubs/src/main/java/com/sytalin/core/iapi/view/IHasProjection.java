package com.sytalin.core.iapi.view;

/** Stand-in for the host's or the maker's com.sytalin.core.iapi.view.IHasProjection: only what the plug-ins call. */
import com.sytalin.core.api.grid.QProjection;

public interface IHasProjection {
	QProjection getProjection();
}
