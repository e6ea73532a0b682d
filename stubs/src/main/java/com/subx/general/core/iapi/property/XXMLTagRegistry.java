package com.subx.general.core.iapi.property;

/** Stand-in for the maker's XXMLTagRegistry (com.subx.general.core.iapi.property): the XML type names of value classes such as enums. */

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XXMLTagRegistry {
	public static final XXMLTagRegistry cInstance = new XXMLTagRegistry();

	private final Map<Class<?>, String> names = new ConcurrentHashMap<>();

	public void register(Class<?> type, String name) {
		names.put(type, name);
	}

	public void unregister(Class<?> type) {
		names.remove(type);
	}
}
