package com.subx.general.ui.iapi.tristate;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.tristate.TriState: only what the plug-ins call. */
public enum TriState {
	SELECTED, UNSELECTED, MIXED
}
