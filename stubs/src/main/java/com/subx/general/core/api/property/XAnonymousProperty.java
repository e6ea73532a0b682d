package com.subx.general.core.api.property;

/** Stand-in for the host's or the maker's com.subx.general.core.api.property.XAnonymousProperty: only what the plug-ins call. */
public class XAnonymousProperty<V> extends XProperty<Object, V> {

	public static final Factory cFactory = new Factory();

	private final String name;
	private final boolean persistent;
	private final boolean undoable;

	private XAnonymousProperty(String id, String name, Class<V> valueType, boolean persistent, boolean undoable) {
		super(id, valueType);
		this.name = name;
		this.persistent = persistent;
		this.undoable = undoable;
	}

	public String getName() {
		return name;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public boolean isUndoable() {
		return undoable;
	}

	public static class Factory {

		public <V> XAnonymousProperty<V> get(String id, Class<V> valueType) {
			return get(id, id, valueType, true, true);
		}

		public <V> XAnonymousProperty<V> get(String id, Class<V> valueType, boolean persistent, boolean undoable) {
			return get(id, id, valueType, persistent, undoable);
		}

		public <V> XAnonymousProperty<V> get(String id, String name, Class<V> valueType, boolean persistent, boolean undoable) {
			return new XAnonymousProperty<>(id, name, valueType, persistent, undoable);
		}
	}
}
