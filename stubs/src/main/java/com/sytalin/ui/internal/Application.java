package com.sytalin.ui.internal;

import com.sytalin.ui.api.QApplicationUI;

/** Stand-in for the host's or the maker's com.sytalin.ui.internal.Application: only what the plug-ins call. */
public class Application extends QApplicationUI {

	private static Application sInstance;

	public static synchronized Application instance() {
		if (sInstance == null)
			sInstance = new Application();
		return sInstance;
	}

	private Application() {
	}
}
