package com.subx.general.core.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host's or the maker's com.subx.general.core.api.XServiceProviderRegistry: only what the plug-ins call. */
public class XServiceProviderRegistry {

	public static final XServiceProviderRegistry INSTANCE = new XServiceProviderRegistry();

	private final Map<Class<?>, Class<?>> implementations = new ConcurrentHashMap<>();
	private final Map<Class<?>, Object> singletons = new ConcurrentHashMap<>();

	public <T> void registerDefaultImplementation(Class<T> service, Class<? extends T> implementation, boolean replace) {
		if (replace) {
			implementations.put(service, implementation);
			singletons.remove(service);
		} else {
			implementations.putIfAbsent(service, implementation);
		}
	}

	public <T> T getSingletonService(Class<T> service) {
		Class<?> implementation = implementations.get(service);
		if (implementation == null) {
			return null;
		}
		return service.cast(singletons.computeIfAbsent(service, s -> {
			try {
				return implementation.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create " + implementation.getName(), e);
			}
		}));
	}
}
