package com.subx.general.core.iapi.factory;

/** Stand-in for the maker's GenericFactory (com.subx.general.core.iapi.factory): a factory that creates instances of a class through its no-argument constructor. */

import com.subx.general.core.api.factory.IFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class GenericFactory<T> implements IFactory<T> {
	protected String label;
	private final Class<? extends T> type;

	public GenericFactory(Class<? extends T> type) {
		this.type = type;
	}

	public static <T> GenericFactory<T> create(Class<? extends T> type) {
		return new GenericFactory<>(type);
	}

	public static <T> GenericFactory<T> create(String label, Class<? extends T> type) {
		GenericFactory<T> factory = new GenericFactory<>(type);
		factory.label = label;
		return factory;
	}

	@Override
	public T create() {
		try {
			Constructor<? extends T> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new IllegalStateException("Cannot create " + type.getName(), cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + type.getName(), e);
		}
	}

	@Override
	public boolean created(Object object) {
		return object != null && object.getClass() == type;
	}

	@Override
	public Class<? extends T> getProducedType() {
		return type;
	}

	@Override
	public String getLabel() {
		return label != null ? label : type.getSimpleName();
	}
}
