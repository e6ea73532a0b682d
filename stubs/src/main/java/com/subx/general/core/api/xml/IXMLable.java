package com.subx.general.core.api.xml;

import java.util.List;

/** Stand-in for the host's or the maker's com.subx.general.core.api.xml.IXMLable: only what the plug-ins call. */
public interface IXMLable {

	List<XMLTag> getXMLTags();

	Object getXMLTagValue(XMLTag tag) throws InvalidTagException;

	void setXMLTagValue(XMLTag tag, Object value) throws InvalidTagException;
}
