package com.sytalin.core.iapi.view.spreadsheet;

/** Stand-in for the host's or the maker's com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionNodeRange: only what the plug-ins call. */
public interface QInternalProjectionNodeRange {
}
