package com.subx.general.core.api.preferences;

/** Stand-in for the host's or the maker's com.subx.general.core.api.preferences.PreferencesProvider: only what the plug-ins call. */
public class PreferencesProvider {
}
