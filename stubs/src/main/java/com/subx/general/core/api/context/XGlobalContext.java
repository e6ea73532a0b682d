package com.subx.general.core.api.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host's or the maker's com.subx.general.core.api.context.XGlobalContext: only what the plug-ins call. */
public class XGlobalContext {

	public static final XGlobalContext cInstance = new XGlobalContext();

	private final Map<Class<?>, Object> objects = new ConcurrentHashMap<>();

	public <T> void register(Class<T> type, T object) {
		objects.put(type, object);
	}

	public Object getContextObject(Class<?> type) {
		return objects.get(type);
	}
}
