package com.sytalin.dirtycells.core.iapi;

/** Stand-in for the host's or the maker's com.sytalin.dirtycells.core.iapi.DirtyCellFilter: only what the plug-ins call. */
import com.sytalin.core.api.grid.QFullProjection;

public final class DirtyCellFilter {
	private DirtyCellFilter() {
	}

	public static void removeDirtyFilter(QFullProjection projection, boolean input) {
	}
}
