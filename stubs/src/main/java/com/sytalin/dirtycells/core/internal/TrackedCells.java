package com.sytalin.dirtycells.core.internal;

/** Stand-in for the host's dirty-cell tracking of a matrix (com.sytalin.dirtycells): the cells changed while tracking is on and not suspended. */
import java.util.HashSet;
import java.util.Set;

import com.subx.general.core.api.region.XCoordinate;
import com.subx.general.core.api.region.XRange;
import com.sytalin.dirtycells.core.api.IDirtyStateTracker;
import com.sytalin.dirtycells.core.api.IHasTrackedCells;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QValue;

public class TrackedCells implements IHasTrackedCells {
	private final Set<XCoordinate> dirty = new HashSet<>();
	private boolean enabled = true;
	private int suspended;

	/** Asks the dirty state tracker that a plug-in has set (the host's own by default) whether the change makes the cell dirty. */
	public void cellDidChange(QMatrix matrix, XCoordinate location, QValue oldValue, QValue newValue) {
		IDirtyStateTracker tracker = IDirtyStateTracker.FACTORY.getInstance();
		if (tracker == null) {
			tracker = new SytalinDirtyStateTracker();
		}
		if (enabled && suspended == 0 && tracker.updateDirtyState(matrix, location, oldValue, newValue) != 0) {
			dirty.add(location);
		}
	}

	@Override
	public void setCellTrackingEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean hasDirtyCells() {
		return !dirty.isEmpty();
	}

	@Override
	public void clearDirtyCells() {
		dirty.clear();
	}

	@Override
	public void clearDirtyCells(XRange range) {
		range.stream().forEach(dirty::remove);
	}

	@Override
	public void suspendTracking() {
		suspended++;
	}

	@Override
	public void resumeTracking() {
		suspended--;
	}
}
