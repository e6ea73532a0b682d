package com.subx.general.data.core.iapi;

/** Stand-in for the maker's TwoDimensionalDataSourceRegistry (com.subx.general.data.core.iapi): the factories of two-dimensional sources by id, with the host's delimited-text source registered. */

import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.ITwoDimensionalDataSourceFactory;
import com.subx.general.data.core.iapi.text.DelimitedText2DDataSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TwoDimensionalDataSourceRegistry {
	private static final TwoDimensionalDataSourceRegistry cInstance = new TwoDimensionalDataSourceRegistry();

	private final Map<String, ITwoDimensionalDataSourceFactory<?>> factories = new ConcurrentHashMap<>();

	/** The host registers its own sources: here only the delimited-text one. */
	private TwoDimensionalDataSourceRegistry() {
		register(DelimitedText2DDataSource.cFactoryId, DelimitedText2DDataSource.cFactory);
	}

	public static TwoDimensionalDataSourceRegistry instance() {
		return cInstance;
	}

	public void register(String id, ITwoDimensionalDataSourceFactory<?> factory) {
		factories.put(id, factory);
	}

	public void unregister(String id) {
		factories.remove(id);
	}

	public ITwoDimensionalDataSourceFactory<?> getFactory(String id) {
		return id == null ? null : factories.get(id);
	}

	public ITwoDimensionalDataSourceFactory<?> findFactory(ITwoDimensionalDataSource source) {
		return factories.values().stream().filter(f -> f.created(source)).findFirst().orElse(null);
	}
}
