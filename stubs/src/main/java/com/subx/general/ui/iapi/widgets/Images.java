package com.subx.general.ui.iapi.widgets;

import com.subx.render.iapi.AbstractImages;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.widgets.Images: only what the plug-ins call. */
public class Images extends AbstractImages {

	@Override
	public String getImagePath() {
		return "images";
	}
}
