package com.subx.general.core.iapi.privilege;

/** Stand-in for the maker's Priv (com.subx.general.core.iapi.privilege): privileged actions; there is no security manager, so they simply run. */

import com.subx.framework.Element;

import java.security.PrivilegedAction;

public class Priv {
	public static void doPrivileged(Runnable action) {
		action.run();
	}

	public static PrivilegedAction<Boolean> getBooleanSystemProperty(String name, boolean defaultValue) {
		return () -> {
			String value = System.getProperty(name);
			return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
		};
	}

	public static PrivilegedAction<Class<?>> getClassAttribute(Element element, String attribute) {
		return () -> {
			try {
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				return Class.forName(element.getAttribute(attribute), true, loader != null ? loader : Priv.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("Class not found: " + element.getAttribute(attribute), e);
			}
		};
	}

	public static PrivilegedAction<Object> createExecutableExtension(Element element, String attribute) {
		return () -> {
			try {
				return getClassAttribute(element, attribute).run().getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("Cannot create " + element.getAttribute(attribute), e);
			}
		};
	}
}
