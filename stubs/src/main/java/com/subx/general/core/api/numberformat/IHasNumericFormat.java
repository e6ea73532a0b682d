package com.subx.general.core.api.numberformat;

/** Stand-in for the host's or the maker's com.subx.general.core.api.numberformat.IHasNumericFormat: only what the plug-ins call. */
public interface IHasNumericFormat {

	interface Single extends IHasNumericFormat {

		int getDecimalPlaces();
	}
}
