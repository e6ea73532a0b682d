package com.subx.general.core.api;

/** Stand-in for the host's or the maker's com.subx.general.core.api.SubxPublicCloneable: only what the plug-ins call. */
public interface SubxPublicCloneable extends Cloneable {

	Object clone();
}
