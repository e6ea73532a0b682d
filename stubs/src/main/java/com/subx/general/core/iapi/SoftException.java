package com.subx.general.core.iapi;

/** Stand-in for the maker's SoftException (com.subx.general.core.iapi): reports an error that does not stop the caller. */

import org.slf4j.LoggerFactory;

public class SoftException {
	public static void raise(String source, String message, Throwable t) {
		LoggerFactory.getLogger(source).error(message, t);
	}

	public static void raise(Class<?> source, Throwable t) {
		LoggerFactory.getLogger(source).error(String.valueOf(t.getMessage()), t);
	}
}
