package com.sytalin.dirtycells.core.internal;

/** Stand-in for the host's or the maker's com.sytalin.dirtycells.core.internal.SytalinDirtyStateTracker: only what the plug-ins call. */
import java.util.Objects;

import com.subx.general.core.api.region.XCoordinate;
import com.sytalin.dirtycells.core.api.IDirtyStateTracker;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QValue;

public class SytalinDirtyStateTracker implements IDirtyStateTracker {
	@Override
	public int updateDirtyState(QMatrix matrix, XCoordinate cellCoordinate, QValue oldValue, QValue newValue) {
		return Objects.equals(oldValue, newValue) ? 0 : 1;
	}
}
