package com.subx.general.core.iapi.xml;

/** Stand-in for the maker's MissingXMLableClassHandler (com.subx.general.core.iapi.xml): supplies a reader that keeps the XML of an object whose class is unknown. */

import com.subx.general.core.iapi.dom.DOMReader;

@FunctionalInterface
public interface MissingXMLableClassHandler {
	DOMReader createReader(String className);
}
