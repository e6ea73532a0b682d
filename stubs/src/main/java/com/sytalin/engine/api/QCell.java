package com.sytalin.engine.api;

/** Stand-in for the host's or the maker's com.sytalin.engine.api.QCell: only what the plug-ins call. */
import com.subx.general.core.api.region.XCoordinate;

public interface QCell {
	XCoordinate getLocation();

	boolean isEmpty();

	QValue getValue();
}
