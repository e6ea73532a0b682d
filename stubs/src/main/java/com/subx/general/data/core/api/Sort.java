package com.subx.general.data.core.api;

/** Stand-in for the maker's Sort (com.subx.general.data.core.api): only what the plug-ins call. */
public enum Sort {
	None,
	Ascending,
	Descending
}
