package com.subx.general.data.core.api;

/** Stand-in for the maker's IDependsOnSource (com.subx.general.data.core.api): a source whose data comes from another source. */
public interface IDependsOnSource {
	public ITwoDimensionalDataSource getDependency();
}
