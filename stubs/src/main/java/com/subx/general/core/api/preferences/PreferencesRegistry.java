package com.subx.general.core.api.preferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the host's or the maker's com.subx.general.core.api.preferences.PreferencesRegistry: only what the plug-ins call. */
public class PreferencesRegistry {

	private static final PreferencesRegistry sInstance = new PreferencesRegistry();

	private final List<Class<? extends IPreferencesGroup>> groups = new CopyOnWriteArrayList<>();

	public static PreferencesRegistry instance() {
		return sInstance;
	}

	public void registerPreferencesGroup(Class<? extends IPreferencesGroup> group) {
		if (!groups.contains(group)) {
			groups.add(group);
		}
	}
}
