package com.subx.general.ui.api.preferences;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.preferences.IPreferencesPane: only what the plug-ins call. */
public interface IPreferencesPane {
}
