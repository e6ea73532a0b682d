package com.subx.general.core.iapi.xml;

/** Stand-in for the maker's XMLMapTag (com.subx.general.core.iapi.xml): a tag holding a map, keys and values written with their tags or as values of the given classes (null: any class). */

import com.subx.general.core.api.xml.XMLTag;

public class XMLMapTag extends XMLTag {
	private final XMLTag keyTag;
	private final XMLTag valueTag;
	private final Class<?> keyClass;
	private final Class<?> valueClass;

	public XMLMapTag(String name, XMLTag keyTag, XMLTag valueTag) {
		super(name);
		this.keyTag = keyTag;
		this.valueTag = valueTag;
		this.keyClass = null;
		this.valueClass = null;
	}

	public XMLMapTag(String name, Class<?> keyClass, Class<?> valueClass) {
		super(name);
		this.keyTag = null;
		this.valueTag = null;
		this.keyClass = keyClass;
		this.valueClass = valueClass;
	}

	XMLTag getKeyTag() {
		return keyTag;
	}

	XMLTag getValueTag() {
		return valueTag;
	}
}
