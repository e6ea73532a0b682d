package com.subx.general.core.iapi.xml;

/** Stand-in for the maker's XMLEnumTag (com.subx.general.core.iapi.xml): a tag holding a constant of an enum, left out when it equals the default. */

import com.subx.general.core.api.xml.XMLTag;

public class XMLEnumTag extends XMLTag {
	private final Class<?> enumClass;
	private final Object defaultValue;

	public static XMLEnumTag create(String name, Class<?> enumClass) {
		return new XMLEnumTag(name, enumClass);
	}

	public XMLEnumTag(String name, Class<?> enumClass) {
		this(name, enumClass, null);
	}

	public XMLEnumTag(String name, Class<?> enumClass, Object defaultValue) {
		super(name);
		this.enumClass = enumClass;
		this.defaultValue = defaultValue;
	}

	Class<?> getEnumClass() {
		return enumClass;
	}

	Object getDefaultValue() {
		return defaultValue;
	}
}
