package com.subx.general.core.api.preferences;

/** Stand-in for the host's or the maker's com.subx.general.core.api.preferences.IPreferences: only what the plug-ins call. */
public interface IPreferences {

	String get(String key, String defaultValue);

	int getInt(String key, int defaultValue);

	boolean getBoolean(String key, boolean defaultValue);

	void put(String key, String value);

	void putInt(String key, int value);

	void putBoolean(String key, boolean value);

	void remove(String key);

	void flush();
}
