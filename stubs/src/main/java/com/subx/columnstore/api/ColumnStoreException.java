package com.subx.columnstore.api;

/** Stand-in for the maker's column store ColumnStoreException (com.subx.columnstore.api): only what the plug-ins call. */
public class ColumnStoreException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ColumnStoreException(String message) {
		super(message);
	}
}
