package com.subx.general.core.iapi.xml;

/** Stand-in for the maker's XMLObjectTag (com.subx.general.core.iapi.xml): a tag holding an XMLable object made by a registry, a factory or a class; global objects are written once and referenced after. */

import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.api.xml.XMLTag;

public class XMLObjectTag extends XMLTag {
	private final Object source;
	private final boolean global;

	private XMLObjectTag(String name, Object source, boolean global) {
		super(name);
		this.source = source;
		this.global = global;
	}

	public static XMLObjectTag createGlobalObjectTag(String name, IFactoryRegistry<?> registry) {
		return new XMLObjectTag(name, registry, true);
	}

	public static XMLObjectTag createGlobalObjectTag(String name, IFactory<?> factory) {
		return new XMLObjectTag(name, factory, true);
	}

	public static XMLObjectTag createGlobalObjectTag(String name, Class<?> type) {
		return new XMLObjectTag(name, type, true);
	}

	public static XMLObjectTag createObjectTag(String name, IFactoryRegistry<?> registry) {
		return new XMLObjectTag(name, registry, false);
	}

	public static XMLObjectTag createObjectTag(String name, IFactory<?> factory) {
		return new XMLObjectTag(name, factory, false);
	}

	Object getSource() {
		return source;
	}

	boolean isGlobal() {
		return global;
	}
}
