package com.subx.general.core.api.plugin;

/** Stand-in for the host's or the maker's com.subx.general.core.api.plugin.ConfigurationScope: only what the plug-ins call. */
public enum ConfigurationScope {
	UserScope, SystemScope;

	public static ConfigurationScope[] getAllDynamicScopes() {
		return values();
	}
}
