package com.subx.general.core.api.adaptable;

import java.util.Set;

/** Stand-in for the host's or the maker's com.subx.general.core.api.adaptable.IAdapter: only what the plug-ins call. */
public interface IAdapter {

	<T> T adapt(Object object, Class<T> clazz);

	Set<Class<?>> getAllInterfaces(Object object);
}
