package com.subx.general.core.api.preferences;

import java.io.File;

import com.subx.general.core.api.plugin.ConfigurationScope;

/** Stand-in for the host's or the maker's com.subx.general.core.api.preferences.IConfiguration: only what the plug-ins call. */
public class IConfiguration {

	static File getRoot(ConfigurationScope scope) {
		File user = new File(System.getProperty("subx.configuration.user",
				new File(System.getProperty("user.home"), ".sytalin").getPath()));
		if (scope == ConfigurationScope.UserScope) {
			return user;
		}
		return new File(System.getProperty("subx.configuration.system", new File(user, "system").getPath()));
	}

	public static IConfiguration create() {
		return new IConfiguration();
	}

	public IConfigurationNode getConfigurationNode(ConfigurationScope scope, String namespace, String name) {
		return new IConfigurationNode(new File(new File(getRoot(scope), namespace), name));
	}

	public boolean canWriteToUserConfigurationPath(String namespace) {
		return IConfigurationNode.canWrite(new File(getRoot(ConfigurationScope.UserScope), namespace));
	}

	public boolean canWriteToSystemConfigurationPath(String namespace) {
		return IConfigurationNode.canWrite(new File(getRoot(ConfigurationScope.SystemScope), namespace));
	}
}
