package com.subx.columnstore.api;

/** Stand-in for the maker's column store ColumnType (com.subx.columnstore.api): only what the plug-ins call. */
public enum ColumnType {
	String,
	Integer,
	Double,
	Date,
	DateTime
}
