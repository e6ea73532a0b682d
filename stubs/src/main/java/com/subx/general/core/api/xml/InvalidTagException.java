package com.subx.general.core.api.xml;

/** Stand-in for the host's or the maker's com.subx.general.core.api.xml.InvalidTagException: only what the plug-ins call. */
public class InvalidTagException extends RuntimeException {

	public InvalidTagException(Object object, XMLTag tag) {
		super("Invalid tag " + tag + " for " + (object != null ? object.getClass().getName() : "null"));
	}
}
