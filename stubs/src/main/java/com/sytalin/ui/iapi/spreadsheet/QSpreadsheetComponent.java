package com.sytalin.ui.iapi.spreadsheet;

/** Stand-in for the host's or the maker's com.sytalin.ui.iapi.spreadsheet.QSpreadsheetComponent: only what the plug-ins call. */
public interface QSpreadsheetComponent {
}
