package com.sytalin.engine.api;

/** Stand-in for the host's or the maker's com.sytalin.engine.api.IValueSetter: only what the plug-ins call. */
import com.subx.general.core.api.region.XCoordinate;

public interface IValueSetter {
	interface QContext {
		void setValue(XCoordinate location, double value);

		void setValue(XCoordinate location, String value);

		void setValue(XCoordinate location, QValue value);

		void setEmpty(XCoordinate location);
	}

	void setValues(QContext context);
}
