package com.subx.general.core.iapi;

/** Stand-in for the maker's Printf (com.subx.general.core.iapi): only what the plug-ins call. */

import java.text.MessageFormat;

public class Printf {
	public static String format(String pattern, Object... args) {
		return MessageFormat.format(pattern, args);
	}
}
