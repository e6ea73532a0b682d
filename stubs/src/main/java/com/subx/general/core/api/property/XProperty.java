package com.subx.general.core.api.property;

/** Stand-in for the host's or the maker's com.subx.general.core.api.property.XProperty: only what the plug-ins call. */
public abstract class XProperty<O, V> {

	private final String id;
	private final Class<V> valueType;

	protected XProperty(String id, Class<V> valueType) {
		this.id = id;
		this.valueType = valueType;
	}

	public String getId() {
		return id;
	}

	public Class<V> getValueType() {
		return valueType;
	}

	@Override
	public String toString() {
		return id;
	}
}
