package com.subx.general.ui.iapi.swing;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.swing.ErrorIndicator: only what the plug-ins call. */
public class ErrorIndicator {
}
