package com.subx.general.core.api.permission;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the host's or the maker's com.subx.general.core.api.permission.XPermission: only what the plug-ins call. */
public class XPermission<T, C> {

	public static final Factory cFactory = new Factory();

	private static final List<IPermissionManager> managers = new CopyOnWriteArrayList<>();

	private final Class<T> declaringClass;
	private final Class<C> contextType;
	private final String name;

	private XPermission(Class<T> declaringClass, Class<C> contextType, String name) {
		this.declaringClass = declaringClass;
		this.contextType = contextType;
		this.name = name;
	}

	public static void addPermissionManager(IPermissionManager manager) {
		managers.add(manager);
	}

	public static void removePermissionManager(IPermissionManager manager) {
		managers.remove(manager);
	}

	public Class<T> getDeclaringClass() {
		return declaringClass;
	}

	public C castContext(Object context) {
		return contextType.cast(context);
	}

	public void assertPermission(T sender, C context) throws PermissionException {
		for (IPermissionManager manager : managers) {
			manager.assertPermission(this, sender, context);
		}
	}

	public boolean checkPermission(T sender, C context) {
		try {
			assertPermission(sender, context);
			return true;
		} catch (PermissionException e) {
			return false;
		}
	}

	@Override
	public String toString() {
		return declaringClass.getSimpleName() + "." + name;
	}

	public static class Factory {

		public <T, C> XPermission<T, C> create(Class<T> declaringClass, Class<C> contextType, String name) {
			return new XPermission<>(declaringClass, contextType, name);
		}
	}
}
