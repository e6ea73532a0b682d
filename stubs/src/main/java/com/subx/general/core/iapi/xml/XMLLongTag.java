package com.subx.general.core.iapi.xml;

/** Stand-in for the maker's XMLLongTag (com.subx.general.core.iapi.xml): a tag holding a long value. */

import com.subx.general.core.api.xml.XMLTag;

public class XMLLongTag extends XMLTag {
	public XMLLongTag(String name) {
		super(name);
	}
}
