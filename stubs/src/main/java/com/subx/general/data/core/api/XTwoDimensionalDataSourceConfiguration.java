package com.subx.general.data.core.api;

/** Stand-in for the maker's XTwoDimensionalDataSourceConfiguration (com.subx.general.data.core.api): the settings of a two-dimensional source, as a map with the id of its factory. */

import com.subx.general.data.core.iapi.TwoDimensionalDataSourceRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

public class XTwoDimensionalDataSourceConfiguration implements Cloneable {
	private static final String cFactoryKey = "data-source-factory";

	private Map<String, Object> map = new LinkedHashMap<>();

	public static XTwoDimensionalDataSourceConfiguration create() {
		return new XTwoDimensionalDataSourceConfiguration();
	}

	public static XTwoDimensionalDataSourceConfiguration createFromMap(Map<String, Object> map) {
		XTwoDimensionalDataSourceConfiguration config = create();
		config.map.putAll(map);
		return config;
	}

	public Map<String, Object> asMap() {
		return new LinkedHashMap<>(map);
	}

	public void put(String key, Object value) {
		map.put(key, value);
	}

	public Object get(String key) {
		return map.get(key);
	}

	public void putDataSourceFactoryId(String id) {
		map.put(cFactoryKey, id);
	}

	public String getDataSourceFactoryId() {
		return (String) map.get(cFactoryKey);
	}

	public ITwoDimensionalDataSourceFactory<?> getDataSourceFactory() {
		return TwoDimensionalDataSourceRegistry.instance().getFactory(getDataSourceFactoryId());
	}

	@Override
	public XTwoDimensionalDataSourceConfiguration clone() {
		try {
			XTwoDimensionalDataSourceConfiguration clone = (XTwoDimensionalDataSourceConfiguration) super.clone();
			clone.map = new LinkedHashMap<>(map);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof XTwoDimensionalDataSourceConfiguration && ((XTwoDimensionalDataSourceConfiguration) obj).map.equals(map);
	}

	@Override
	public int hashCode() {
		return map.hashCode();
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
