package com.sytalin.aggregation.ui.internal;

import com.subx.render.iapi.AbstractImages;

/**
 * The rendering images used in various places by the aggregation plug-ins.
 */
public class Images extends AbstractImages {
	
	/**
	 * Single shared instance; the private constructor forces use of instance().
	 */
	final static Images instance = new Images();

	public static Images instance() {
		return instance;
	}
	
	private Images() {
	}
	
	public String getImagePath() {
		return "images"; //$NON-NLS-1$
	}


}
