package com.subx.general.core.iapi.util;

/** Stand-in for the maker's ExceptionUtilities (com.subx.general.core.iapi.util): walks the cause chain of a throwable. */
public class ExceptionUtilities {
	public static Throwable getRootCause(Throwable t) {
		Throwable root = t;
		while (root != null && root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		return root;
	}

	public static <T extends Throwable> T getCauseOfType(Throwable t, Class<T> type) {
		for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
		}
		return null;
	}
}
