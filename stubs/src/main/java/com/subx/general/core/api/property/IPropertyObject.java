package com.subx.general.core.api.property;

/** Stand-in for the host's or the maker's com.subx.general.core.api.property.IPropertyObject: only what the plug-ins call. */
public interface IPropertyObject {

	interface Mutable extends IPropertyObject {
	}
}
