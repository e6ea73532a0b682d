package com.subx.general.core.api.xml;

/** Stand-in for the host's or the maker's com.subx.general.core.api.xml.IXMLCompletionListener: only what the plug-ins call. */
@FunctionalInterface
public interface IXMLCompletionListener {

	void readDidComplete(Object rootObject);
}
