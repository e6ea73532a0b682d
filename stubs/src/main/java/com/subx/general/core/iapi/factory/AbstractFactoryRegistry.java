package com.subx.general.core.iapi.factory;

/** Stand-in for the maker's AbstractFactoryRegistry (com.subx.general.core.iapi.factory): factories registered under ids, primed on first use. */

import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.iapi.xml.MissingXMLableClassHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractFactoryRegistry<T> implements IFactoryRegistry<T> {
	private final Map<String, IFactory<? extends T>> factories = new LinkedHashMap<>();
	private boolean primed;

	protected void prime() {
	}

	private synchronized Map<String, IFactory<? extends T>> entries() {
		if (!primed) {
			primed = true;
			prime();
		}
		return factories;
	}

	public abstract Class<T> getProducedType();

	public synchronized void register(String id, IFactory<? extends T> factory) {
		factories.put(id, factory);
	}

	@Override
	public IFactory<? extends T> getFactory(String id) {
		return entries().get(id);
	}

	public List<IFactory<? extends T>> getFactories() {
		return new ArrayList<>(entries().values());
	}

	public List<IFactory<? extends T>> getAllEntries() {
		return getFactories();
	}

	public MissingXMLableClassHandler getMissingClassHander() {
		return null;
	}

	/** The id of the factory that made the object (one producing exactly its class first), null when none did. */
	public String getFactoryId(Object object) {
		String found = null;
		for (Map.Entry<String, IFactory<? extends T>> entry : new ArrayList<>(entries().entrySet())) {
			if (entry.getValue().created(object)) {
				if (entry.getValue().getProducedType() == object.getClass()) {
					return entry.getKey();
				}
				if (found == null) {
					found = entry.getKey();
				}
			}
		}
		return found;
	}
}
