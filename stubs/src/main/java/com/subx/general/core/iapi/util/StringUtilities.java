package com.subx.general.core.iapi.util;

/** Stand-in for the maker's StringUtilities (com.subx.general.core.iapi.util): only what the plug-ins call. */

import java.util.function.Predicate;

public class StringUtilities {
	public static boolean isNullorEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static String capitalize(String value) {
		if (isNullorEmpty(value)) {
			return value;
		}
		return Character.toUpperCase(value.charAt(0)) + value.substring(1);
	}

	public static String escapeQuotesNewlinesAndBackslashes(String value) {
		StringBuilder sb = new StringBuilder(value.length() + 8);
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String nextLegalName(String base, boolean tryBaseFirst, Predicate<String> isLegal) {
		if (tryBaseFirst && isLegal.test(base)) {
			return base;
		}
		int index = 2;
		while (!isLegal.test(base + " " + index)) {
			index++;
		}
		return base + " " + index;
	}
}
