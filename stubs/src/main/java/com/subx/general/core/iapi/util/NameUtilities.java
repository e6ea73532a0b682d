package com.subx.general.core.iapi.util;

/** Stand-in for the maker's NameUtilities (com.subx.general.core.iapi.util): finds names not taken yet. */

import java.util.function.Consumer;
import java.util.function.Predicate;

public class NameUtilities {
	public static String getLegalName(String name, Predicate<String> isTaken) {
		if (!isTaken.test(name)) {
			return name;
		}
		int index = 2;
		while (isTaken.test(name + " " + index)) {
			index++;
		}
		return name + " " + index;
	}

	public static int getFirstLegalIndex(String base, int start, Predicate<String> isTaken) {
		int index = start;
		while (isTaken.test(base + index)) {
			index++;
		}
		return index;
	}

	public static void legalizeExistingName(String name, Predicate<String> isTaken, Consumer<String> setter) {
		String legal = getLegalName(name, isTaken);
		if (!legal.equals(name)) {
			setter.accept(legal);
		}
	}
}
