package com.subx.general.core.iapi.xml;

/** Stand-in for the maker's XMLReader (com.subx.general.core.iapi.xml): reads XML into an XMLable or a tag's value. */

import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.core.api.xml.XMLTag;

import java.io.Reader;

public class XMLReader {
	public static void readInput(IXMLable target, Reader reader) {
	}

	public static Object readInput(XMLTag tag, Reader reader) {
		return null;
	}
}
