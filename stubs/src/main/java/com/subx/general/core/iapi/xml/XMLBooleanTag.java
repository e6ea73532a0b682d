package com.subx.general.core.iapi.xml;

/** Stand-in for the maker's XMLBooleanTag (com.subx.general.core.iapi.xml): a tag holding a boolean value, left out when it equals the default. */

import com.subx.general.core.api.xml.XMLTag;

public class XMLBooleanTag extends XMLTag {
	private final Boolean defaultValue;

	public XMLBooleanTag(String name) {
		super(name);
		this.defaultValue = null;
	}

	public XMLBooleanTag(String name, boolean defaultValue) {
		super(name);
		this.defaultValue = defaultValue;
	}

	Boolean getDefaultValue() {
		return defaultValue;
	}
}
