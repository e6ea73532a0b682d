package com.subx.general.ui.iapi.dnd2;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.dnd2.IDropTarget: only what the plug-ins call. */
public interface IDropTarget {
}
