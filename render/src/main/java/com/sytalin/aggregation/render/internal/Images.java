/*
 * Singleton that points the inherited image support at the "images" path; the private constructor
 * keeps it single.
 */
package com.sytalin.aggregation.render.internal;

import com.subx.render.iapi.AbstractImages;

public class Images extends AbstractImages {

	static final Images instance = new Images();

	public static Images instance() {
		return instance;
	}

	@Override
	public String getImagePath() {
		return "images";
	}

	private Images() {
	};

}
