package com.subx.general.core.api.numberformat;

import com.subx.general.core.api.notification.INotifier;

/** Stand-in for the host's or the maker's com.subx.general.core.api.numberformat.IHasNumberFormat: only what the plug-ins call. */
public interface IHasNumberFormat {

	interface Single extends IHasNumberFormat {

		INumberFormat.Single getNumberFormat();
	}

	interface Mutable extends IHasNumberFormat {

		boolean canSetNumberFormat();

		void setNumberFormat(INumberFormat format);
	}

	interface SingleMutable extends Single, Mutable, INotifier {
	}
}
