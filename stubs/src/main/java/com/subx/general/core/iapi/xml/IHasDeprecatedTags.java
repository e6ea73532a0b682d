package com.subx.general.core.iapi.xml;

/** Stand-in for the maker's IHasDeprecatedTags (com.subx.general.core.iapi.xml): an XMLable that still reads tags it no longer writes. */

import com.subx.general.core.api.xml.XMLTag;

public interface IHasDeprecatedTags {
	XMLTag findDeprecatedTag(String name);

	String resolveNameForTag(XMLTag deprecatedTag, Object value);
}
