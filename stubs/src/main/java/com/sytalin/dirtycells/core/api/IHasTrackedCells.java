package com.sytalin.dirtycells.core.api;

/** Stand-in for the host's or the maker's com.sytalin.dirtycells.core.api.IHasTrackedCells: only what the plug-ins call. */
import com.subx.general.core.api.region.XRange;

public interface IHasTrackedCells {
	void setCellTrackingEnabled(boolean enabled);

	boolean hasDirtyCells();

	void clearDirtyCells();

	void clearDirtyCells(XRange range);

	void suspendTracking();

	void resumeTracking();
}
