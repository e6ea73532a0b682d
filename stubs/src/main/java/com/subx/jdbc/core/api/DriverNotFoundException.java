package com.subx.jdbc.core.api;

/** Stand-in for the maker's DriverNotFoundException (com.subx.jdbc.core.api): the JDBC driver class could not be loaded. */

import java.sql.SQLException;

public class DriverNotFoundException extends SQLException {
	private static final long serialVersionUID = 1L;

	public DriverNotFoundException(String driver, Throwable cause) {
		super("JDBC driver not found: " + driver, cause);
	}
}
