package com.sytalin.dirtycells.core.api;

/** Stand-in for the host's or the maker's com.sytalin.dirtycells.core.api.IDirtyStateTracker: only what the plug-ins call. */
import com.subx.general.core.api.region.XCoordinate;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QValue;

public interface IDirtyStateTracker {
	final class Factory {
		private IDirtyStateTracker instance;

		public IDirtyStateTracker getInstance() {
			return instance;
		}

		public void setInstance(IDirtyStateTracker instance) {
			this.instance = instance;
		}
	}

	Factory FACTORY = new Factory();

	int updateDirtyState(QMatrix matrix, XCoordinate cellCoordinate, QValue oldValue, QValue newValue);
}
