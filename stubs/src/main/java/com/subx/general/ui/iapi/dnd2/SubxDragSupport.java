package com.subx.general.ui.iapi.dnd2;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.dnd2.SubxDragSupport: only what the plug-ins call. */
public class SubxDragSupport {
}
