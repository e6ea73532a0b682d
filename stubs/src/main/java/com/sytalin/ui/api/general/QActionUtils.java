package com.sytalin.ui.api.general;

/** Stand-in for the host's or the maker's com.sytalin.ui.api.general.QActionUtils: only what the plug-ins call. */
public interface QActionUtils {
}
