package com.subx.general.core.api.xml;

/** Stand-in for the host's or the maker's com.subx.general.core.api.xml.IXMLReadNotify: only what the plug-ins call. */
public interface IXMLReadNotify {

	default void willReadXML() {
	}

	default void didReadXML() {
	}
}
