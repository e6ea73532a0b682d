package com.subx.general.core.iapi.xml;

/** Stand-in for the maker's XMLListTag (com.subx.general.core.iapi.xml): a tag holding a list, each element written with the element tag. */

import com.subx.general.core.api.xml.XMLTag;

import java.util.ArrayList;

public class XMLListTag extends XMLTag {
	private final Class<?> listClass;
	private final XMLTag elementTag;
	private final Class<?> elementClass;

	public XMLListTag(String name, XMLTag elementTag) {
		this(name, ArrayList.class, elementTag);
	}

	public XMLListTag(String name, Class<?> listClass, XMLTag elementTag) {
		super(name);
		this.listClass = listClass;
		this.elementTag = elementTag;
		this.elementClass = null;
	}

	public XMLListTag(String name, Class<?> elementClass) {
		super(name);
		this.listClass = ArrayList.class;
		this.elementTag = null;
		this.elementClass = elementClass;
	}

	Class<?> getListClass() {
		return listClass;
	}

	XMLTag getElementTag() {
		return elementTag;
	}
}
