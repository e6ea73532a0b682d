package com.subx.general.core.iapi.logging;

/** Stand-in for the maker's StaticLoggerFactory (com.subx.general.core.iapi.logging): hands out slf4j loggers. */

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticLoggerFactory {
	public static Logger getLogger(Class<?> type) {
		return LoggerFactory.getLogger(type);
	}
}
