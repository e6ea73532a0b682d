package com.subx.general.core.api.preferences;

/** Stand-in for the host's or the maker's com.subx.general.core.api.preferences.AbstractPreferencesGroup: only what the plug-ins call. */
public abstract class AbstractPreferencesGroup implements IPreferencesGroup {

	protected final String name;
	protected final IPreferences prefs;

	protected AbstractPreferencesGroup(String name, IPreferences prefs) {
		this.name = name;
		this.prefs = prefs;
		readPreferences();
	}

	protected abstract void readPreferences();

	protected abstract void writePreferences();

	@Override
	public void commit() {
		writePreferences();
		prefs.flush();
	}

	@Override
	public void rollBack() {
		readPreferences();
	}
}
