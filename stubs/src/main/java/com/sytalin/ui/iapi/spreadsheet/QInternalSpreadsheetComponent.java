package com.sytalin.ui.iapi.spreadsheet;

/** Stand-in for the host's or the maker's com.sytalin.ui.iapi.spreadsheet.QInternalSpreadsheetComponent: only what the plug-ins call. */
public interface QInternalSpreadsheetComponent {
}
