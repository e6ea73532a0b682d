package com.subx.general.data.core.api;

/** Stand-in for the maker's ITwoDimensionalDataSourceFactory (com.subx.general.data.core.api): creates the sources of one kind. */
public interface ITwoDimensionalDataSourceFactory<T extends ITwoDimensionalDataSource> {
	public T create();

	public boolean created(Object object);

	public String getRegisteredName();

	public String getProgressMessage();

	public default boolean canModify() {
		return true;
	}
}
