package com.subx.general.core.api.preferences;

/** Stand-in for the host's or the maker's com.subx.general.core.api.preferences.IPreferencesGroup: only what the plug-ins call. */
public interface IPreferencesGroup {

	void commit();

	void rollBack();
}
