package com.sytalin.ui.iapi.spreadsheet;

/** Stand-in for the host's or the maker's com.sytalin.ui.iapi.spreadsheet.AbstractAxisDropTarget: only what the plug-ins call. */
public class AbstractAxisDropTarget {
}
