package com.subx.general.core.iapi.xml;

/** Stand-in for the maker's XMLException (com.subx.general.core.iapi.xml): XML that cannot be written or read. */
public class XMLException extends RuntimeException {
	public XMLException(String message) {
		super(message);
	}

	public XMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
