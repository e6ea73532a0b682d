package com.subx.general.ui.api.swing;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.swing.XSwingUtilities: only what the plug-ins call. */
public class XSwingUtilities {
}
