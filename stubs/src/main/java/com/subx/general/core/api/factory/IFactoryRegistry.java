package com.subx.general.core.api.factory;

/** Stand-in for the host's or the maker's com.subx.general.core.api.factory.IFactoryRegistry: only what the plug-ins call. */
public interface IFactoryRegistry<T> {

	Class<T> getProducedType();

	IFactory<? extends T> getFactory(String id);
}
