package com.subx.general.core.api.property;

/** Stand-in for the host's or the maker's com.subx.general.core.api.property.IHasName: only what the plug-ins call. */
public interface IHasName {

	interface Single extends IHasName {

		String getName();
	}
}
