package com.subx.general.core.iapi.xml;

/** Stand-in for the maker's XMLAnyTag (com.subx.general.core.iapi.xml): a tag holding a value of any simple type, written with its type. */

import com.subx.general.core.api.xml.XMLTag;

public class XMLAnyTag extends XMLTag {
	public XMLAnyTag(String name) {
		super(name);
	}
}
