package com.subx.general.core.api.adaptable;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the host's or the maker's com.subx.general.core.api.adaptable.AdaptableUtilities: only what the plug-ins call. */
public class AdaptableUtilities {

	private static final List<IAdapter> adapters = new CopyOnWriteArrayList<>();

	public static void registerAdapter(IAdapter adapter) {
		adapters.add(adapter);
	}

	public static void unregisterAdapter(IAdapter adapter) {
		adapters.remove(adapter);
	}

	public static <T> T getInterface(Object object, Class<T> clazz) {
		if (object == null || clazz.isInstance(object)) {
			return clazz.cast(object);
		}
		for (IAdapter adapter : adapters) {
			T adapted = adapter.adapt(object, clazz);
			if (adapted != null) {
				return adapted;
			}
		}
		return null;
	}

	public static Set<Class<?>> getAllInterfaces(Object object) {
		if (object == null) {
			return Collections.emptySet();
		}
		Set<Class<?>> result = new LinkedHashSet<>();
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			addInterfaces(c, result);
		}
		for (IAdapter adapter : adapters) {
			result.addAll(adapter.getAllInterfaces(object));
		}
		return result;
	}

	private static void addInterfaces(Class<?> type, Set<Class<?>> result) {
		for (Class<?> i : type.getInterfaces()) {
			if (result.add(i)) {
				addInterfaces(i, result);
			}
		}
	}
}
