package com.subx.general.core.iapi.xml;

/** Stand-in for the maker's XMLWriter (com.subx.general.core.iapi.xml): writes an XMLable or a tag's value as XML. */

import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.core.api.xml.XMLTag;

import java.io.Writer;

public class XMLWriter {
	public static void writeOutput(IXMLable source, Writer writer, String rootName) {
	}

	public static void writeOutput(Object value, Writer writer, XMLTag tag) {
	}
}
