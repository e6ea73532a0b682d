package com.subx.general.core.iapi.xml;

/** Stand-in for the maker's XMLStringTag (com.subx.general.core.iapi.xml): a tag holding a string value, required unless said otherwise. */

import com.subx.general.core.api.xml.XMLTag;

public class XMLStringTag extends XMLTag {
	private final boolean required;

	public XMLStringTag(String name) {
		this(name, true);
	}

	public XMLStringTag(String name, boolean required) {
		super(name);
		this.required = required;
	}
}
