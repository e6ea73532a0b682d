package com.subx.general.data.core.api;

/** Stand-in for the maker's TwoDimensionalDataSourceException (com.subx.general.data.core.api): reading a two-dimensional source failed. */

import java.io.IOException;

public class TwoDimensionalDataSourceException extends IOException {
	private static final long serialVersionUID = 1L;

	public TwoDimensionalDataSourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
