package com.subx.general.core.api.xml;

import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.iapi.factory.GenericFactory;
import com.subx.general.core.iapi.xml.XMLAnyTag;
import com.subx.general.core.iapi.xml.XMLBooleanTag;
import com.subx.general.core.iapi.xml.XMLEnumTag;
import com.subx.general.core.iapi.xml.XMLListTag;
import com.subx.general.core.iapi.xml.XMLMapTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.core.iapi.xml.XMLStringTag;

/** Stand-in for the host's or the maker's com.subx.general.core.api.xml.XMLTagFactory: only what the plug-ins call. */
public class XMLTagFactory {

	public static XMLTag createStringTag(String name) {
		return new XMLStringTag(name);
	}

	public static XMLTag createBooleanTag(String name) {
		return new XMLBooleanTag(name);
	}

	public static XMLTag createBooleanTag(String name, boolean defaultValue) {
		return new XMLBooleanTag(name, defaultValue);
	}

	public static XMLTag createIntegerTag(String name) {
		// the any tag writes the value with its type, so an Integer reads back as an Integer
		return new XMLAnyTag(name);
	}

	public static XMLTag createEnumTag(String name, Class<? extends Enum<?>> enumClass) {
		return new XMLEnumTag(name, enumClass);
	}

	public static XMLTag createObjectTag(String name, IFactoryRegistry<?> registry, boolean global) {
		return global ? XMLObjectTag.createGlobalObjectTag(name, registry) : XMLObjectTag.createObjectTag(name, registry);
	}

	public static XMLTag createObjectTag(String name, Class<?> type, boolean global) {
		return global ? XMLObjectTag.createGlobalObjectTag(name, type) : XMLObjectTag.createObjectTag(name, GenericFactory.create(type));
	}

	public static <T> XMLTag createListTag(String name, XMLTag elementTag, Class<?> listClass) {
		return new XMLListTag(name, listClass, elementTag);
	}

	public static XMLTag createMapTag(String name, XMLTag keyTag, XMLTag valueTag, Class<?> mapClass) {
		return new XMLMapTag(name, keyTag, valueTag);
	}
}
