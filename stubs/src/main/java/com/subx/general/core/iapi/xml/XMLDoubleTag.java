package com.subx.general.core.iapi.xml;

/** Stand-in for the maker's XMLDoubleTag (com.subx.general.core.iapi.xml): a tag holding a double value. */

import com.subx.general.core.api.xml.XMLTag;

public class XMLDoubleTag extends XMLTag {
	public XMLDoubleTag(String name) {
		super(name);
	}
}
