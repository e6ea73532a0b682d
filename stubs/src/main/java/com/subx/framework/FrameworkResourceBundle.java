package com.subx.framework;

import java.util.ResourceBundle;

/** Stand-in for the host's or the maker's com.subx.framework.FrameworkResourceBundle: only what the plug-ins call. */
public class FrameworkResourceBundle {

	private final String baseName;
	private ResourceBundle bundle;

	public FrameworkResourceBundle(String baseName) {
		this.baseName = baseName;
	}

	public String getString(String key) {
		if (bundle == null) {
			bundle = ResourceBundle.getBundle(baseName);
		}
		return bundle.getString(key);
	}
}
