package com.subx.general.core.iapi.dom;

/** Stand-in for the maker's DOMReader (com.subx.general.core.iapi.dom): reads the XML of an object of an unknown class into a DOMObject. */
public class DOMReader {
	private final String className;
	private final DOMObject object;

	public DOMReader(String className, DOMObject object) {
		this.className = className;
		this.object = object;
	}
}
