package com.sytalin.core.api.grid;

/** Stand-in for the host's or the maker's com.sytalin.core.api.grid.QProjectionRowColumnAxis: only what the plug-ins call. */
public interface QProjectionRowColumnAxis {
	int getLeafItemCount();
}
