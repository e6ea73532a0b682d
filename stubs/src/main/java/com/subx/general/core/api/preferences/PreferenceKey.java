package com.subx.general.core.api.preferences;

/** Stand-in for the host's or the maker's com.subx.general.core.api.preferences.PreferenceKey: only what the plug-ins call. */
public class PreferenceKey {

	public enum ValueType {
		STRING, INT, BOOLEAN
	}

	private final String key;
	private final ValueType type;
	private final String description;

	public PreferenceKey(String key, ValueType type) {
		this(key, type, null);
	}

	public PreferenceKey(String key, ValueType type, String description) {
		this.key = key;
		this.type = type;
		this.description = description;
	}

	public String getKey() {
		return key;
	}

	public ValueType getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}
}
