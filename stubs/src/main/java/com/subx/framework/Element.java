package com.subx.framework;

import java.util.Map;

/** Stand-in for the host's or the maker's com.subx.framework.Element: only what the plug-ins call. */
public class Element {

	private final String name;
	private final Map<String, String> attributes;
	private final Element[] elements;

	public Element(String name, Map<String, String> attributes, Element... elements) {
		this.name = name;
		this.attributes = attributes;
		this.elements = elements;
	}

	public String getName() {
		return name;
	}

	public String getAttribute(String attribute) {
		return attributes.get(attribute);
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public Element[] getElements() {
		return elements;
	}
}
