package com.subx.general.core.iapi.xml;

/** Stand-in for the maker's XMLableRegistry (com.subx.general.core.iapi.xml): XMLable classes and factory registries under their XML ids. */

import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.core.iapi.factory.AbstractFactoryRegistry;
import com.subx.general.core.iapi.factory.GenericFactory;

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

	/** The XML id of the object's class: its registered id, "registryId#factoryId" for a registered registry's product, else the class name. */
	String idFor(Object object) {
		for (Map.Entry<String, Class<?>> entry : classes.entrySet()) {
			if (entry.getValue() == object.getClass()) {
				return entry.getKey();
			}
		}
		for (Map.Entry<String, IFactoryRegistry<?>> entry : registries.entrySet()) {
			if (entry.getValue() instanceof AbstractFactoryRegistry) {
				String factoryId = ((AbstractFactoryRegistry<?>) entry.getValue()).getFactoryId(object);
				if (factoryId != null) {
					return entry.getKey() + "#" + factoryId;
				}
			}
		}
		return object.getClass().getName();
	}

	/** A new object of the class that the XML id names (see idFor); only XMLable classes are made from a class name. */
	Object create(String id) {
		IFactory<?> factory = factories.get(id);
		if (factory == null && classes.containsKey(id)) {
			factory = GenericFactory.create(classes.get(id));
		}
		int hash = id.indexOf('#');
		if (factory == null && hash > 0 && registries.containsKey(id.substring(0, hash))) {
			factory = registries.get(id.substring(0, hash)).getFactory(id.substring(hash + 1));
		}
		if (factory == null && hash < 0) {
			try {
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				Class<?> type = Class.forName(id, false, loader != null ? loader : XMLableRegistry.class.getClassLoader());
				if (IXMLable.class.isAssignableFrom(type)) {
					factory = GenericFactory.create(type);
				}
			} catch (ClassNotFoundException e) {
				// unknown: reported below
			}
		}
		if (factory == null) {
			throw new XMLException("No XMLable class registered for " + id);
		}
		return factory.create();
	}
}
