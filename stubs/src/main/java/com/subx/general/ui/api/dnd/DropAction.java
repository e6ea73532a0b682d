package com.subx.general.ui.api.dnd;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.dnd.DropAction: only what the plug-ins call. */
public enum DropAction {
	None, Copy, Move
}
