package com.subx.general.core.iapi.xml;

/** Stand-in for the maker's XMLObjectArrayTag (com.subx.general.core.iapi.xml): a tag holding a list of XMLable objects made by a registry, each under the element name. */

import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.api.xml.XMLTag;

public class XMLObjectArrayTag extends XMLTag {
	private final IFactoryRegistry<?> registry;
	private final String elementName;
	private final boolean global;

	private XMLObjectArrayTag(String name, IFactoryRegistry<?> registry, String elementName, boolean global) {
		super(name);
		this.registry = registry;
		this.elementName = elementName;
		this.global = global;
	}

	public static XMLObjectArrayTag createRegisteredObjectArrayTag(String name, IFactoryRegistry<?> registry, String elementName, boolean global) {
		return new XMLObjectArrayTag(name, registry, elementName, global);
	}

	IFactoryRegistry<?> getRegistry() {
		return registry;
	}

	String getElementName() {
		return elementName;
	}

	boolean isGlobal() {
		return global;
	}
}
