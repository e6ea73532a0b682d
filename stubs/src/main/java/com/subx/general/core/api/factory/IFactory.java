package com.subx.general.core.api.factory;

/** Stand-in for the host's or the maker's com.subx.general.core.api.factory.IFactory: only what the plug-ins call. */
public interface IFactory<T> {

	T create();

	boolean created(Object object);

	String getLabel();

	Class<? extends T> getProducedType();
}
