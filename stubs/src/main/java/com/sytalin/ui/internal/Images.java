package com.sytalin.ui.internal;

import com.subx.render.iapi.AbstractImages;

/** Stand-in for the host's images of com.sytalin.ui.internal (named by the UI plug-in with its full name): only what the plug-ins call. */
public class Images extends AbstractImages {

	private static final Images sInstance = new Images();

	public static Images instance() {
		return sInstance;
	}

	@Override
	public String getImagePath() {
		return "images";
	}
}
