package com.sytalin.ui.api;

/** Stand-in for the host's or the maker's com.sytalin.ui.api.QApplicationUI: only what the plug-ins call. */
public interface QApplicationUI {
}
