package com.subx.general.data.core.api;

/** Stand-in for the maker's IField (com.subx.general.data.core.api): a named, typed field of a data source. */
public interface IField {
	public String getName();

	public String getLabel();

	public DataType getType();
}
