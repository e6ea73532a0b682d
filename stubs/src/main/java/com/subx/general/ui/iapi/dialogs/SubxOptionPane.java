package com.subx.general.ui.iapi.dialogs;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.dialogs.SubxOptionPane: only what the plug-ins call. */
public class SubxOptionPane {
}
