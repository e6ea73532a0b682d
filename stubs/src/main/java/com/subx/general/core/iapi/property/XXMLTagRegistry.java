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

	/** The XML name of the class, null when it has none. */
	public String getName(Class<?> type) {
		return names.get(type);
	}

	/** The class registered under the XML name, null when there is none. */
	public Class<?> getType(String name) {
		for (Map.Entry<Class<?>, String> entry : names.entrySet()) {
			if (entry.getValue().equals(name)) {
				return entry.getKey();
			}
		}
		return null;
	}
}
