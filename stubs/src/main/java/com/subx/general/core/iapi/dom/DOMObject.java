package com.subx.general.core.iapi.dom;

/** Stand-in for the maker's DOMObject (com.subx.general.core.iapi.dom): keeps the tags and values of an object whose class is unknown, so they can be written back. */

import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.core.api.xml.XMLTag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DOMObject implements IXMLable, Cloneable {
	private Map<XMLTag, Object> values = new LinkedHashMap<>();

	@Override
	public List<XMLTag> getXMLTags() {
		return new ArrayList<>(values.keySet());
	}

	@Override
	public Object getXMLTagValue(XMLTag tag) {
		return values.get(tag);
	}

	@Override
	public void setXMLTagValue(XMLTag tag, Object value) {
		values.put(tag, value);
	}

	@Override
	public DOMObject clone() throws CloneNotSupportedException {
		DOMObject copy = (DOMObject) super.clone();
		copy.values = new LinkedHashMap<>(values);
		return copy;
	}
}
