package com.subx.general.core.iapi.util;

/** Stand-in for the maker's ObjectUtilities (com.subx.general.core.iapi.util): only what the plug-ins call. */
public class ObjectUtilities {
	@SuppressWarnings("unchecked")
	public static <T> T cast(Object value) {
		return (T) value;
	}

	public static <T> T newInstance(Class<T> type) throws ReflectiveOperationException {
		return type.getDeclaredConstructor().newInstance();
	}
}
