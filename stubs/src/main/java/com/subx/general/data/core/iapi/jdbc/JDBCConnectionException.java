package com.subx.general.data.core.iapi.jdbc;

/** Stand-in for the maker's JDBCConnectionException (com.subx.general.data.core.iapi.jdbc): connecting to a database failed. */

import java.sql.SQLException;

public class JDBCConnectionException extends SQLException {
	private static final long serialVersionUID = 1L;

	public JDBCConnectionException(String message, SQLException cause) {
		super(message, cause.getSQLState(), cause.getErrorCode(), cause);
	}
}
