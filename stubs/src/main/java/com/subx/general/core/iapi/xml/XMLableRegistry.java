package com.subx.general.core.iapi.xml;

/** Stand-in for the maker's XMLableRegistry (com.subx.general.core.iapi.xml): XMLable classes and factory registries under their XML ids. */

import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.api.factory.IFactoryRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XMLableRegistry {
	private static final XMLableRegistry sInstance = new XMLableRegistry();

	private final Map<String, Class<?>> classes = new ConcurrentHashMap<>();
	private final Map<String, IFactory<?>> factories = new ConcurrentHashMap<>();
	private final Map<String, IFactoryRegistry<?>> registries = new ConcurrentHashMap<>();

	public static XMLableRegistry instance() {
		return sInstance;
	}

	public void register(String id, Class<?> type) {
		classes.put(id, type);
	}

	public void register(String id, Class<?> type, IFactory<?> factory) {
		classes.put(id, type);
		factories.put(id, factory);
	}

	public void registerRegistry(String id, IFactoryRegistry<?> registry) {
		registries.put(id, registry);
	}

	public void unregister(String id) {
		classes.remove(id);
		factories.remove(id);
		registries.remove(id);
	}
}
