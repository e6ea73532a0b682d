package com.subx.general.core.api.notification;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in for the host's or the maker's com.subx.general.core.api.notification.WeakReferenceListener: only what the plug-ins call. */
public class WeakReferenceListener implements InvocationHandler {

	private final WeakReference<Object> target;
	private final int hash;

	private WeakReferenceListener(Object target) {
		this.target = new WeakReference<>(target);
		this.hash = System.identityHashCode(target);
	}

	@SuppressWarnings("unchecked")
	public static <L extends IListener> L create(L listener) {
		Set<Class<?>> interfaces = new LinkedHashSet<>();
		for (Class<?> c = listener.getClass(); c != null; c = c.getSuperclass()) {
			collectInterfaces(c, interfaces);
		}
		return (L) Proxy.newProxyInstance(listener.getClass().getClassLoader(), interfaces.toArray(new Class<?>[0]),
				new WeakReferenceListener(listener));
	}

	/** What a notifier calls for the listener: the one it holds weakly (null once that is collected), or the listener itself. */
	static Object target(Object listener) {
		return Proxy.isProxyClass(listener.getClass()) && Proxy.getInvocationHandler(listener) instanceof WeakReferenceListener
				? ((WeakReferenceListener) Proxy.getInvocationHandler(listener)).target.get() : listener;
	}

	private static void collectInterfaces(Class<?> type, Set<Class<?>> interfaces) {
		for (Class<?> i : type.getInterfaces()) {
			if (interfaces.add(i)) {
				collectInterfaces(i, interfaces);
			}
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Object listener = target.get();
		switch (method.getName()) {
		case "equals":
			if (method.getParameterCount() == 1) {
				Object other = args[0];
				if (other != null && Proxy.isProxyClass(other.getClass())
						&& Proxy.getInvocationHandler(other) instanceof WeakReferenceListener) {
					other = ((WeakReferenceListener) Proxy.getInvocationHandler(other)).target.get();
				}
				return other == proxy || (listener != null && listener == other);
			}
			break;
		case "hashCode":
			if (method.getParameterCount() == 0) {
				return hash;
			}
			break;
		case "toString":
			if (method.getParameterCount() == 0) {
				return "WeakReferenceListener[" + listener + "]";
			}
			break;
		default:
			break;
		}
		if (listener == null) {
			return defaultValue(method.getReturnType());
		}
		try {
			method.setAccessible(true);
			return method.invoke(listener, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private static Object defaultValue(Class<?> type) {
		return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
	}
}
