package com.sytalin.core.iapi.general;

/** Stand-in for the host's or the maker's com.sytalin.core.iapi.general.IHasWarningLevel: only what the plug-ins call. */
import com.subx.general.core.api.notification.IListener;

public interface IHasWarningLevel {
	enum WarningLevel {
		None, Warning, Error, Critical
	}

	interface WarningListener extends IListener {
		void warningMayHaveChanged(IHasWarningLevel sender);
	}
}
