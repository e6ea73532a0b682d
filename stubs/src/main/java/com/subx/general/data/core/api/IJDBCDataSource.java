package com.subx.general.data.core.api;

/** Stand-in for the maker's IJDBCDataSource (com.subx.general.data.core.api): a source that opens JDBC connections. */

import com.subx.general.data.core.iapi.jdbc.JDBCConnectionException;
import com.subx.jdbc.core.api.DriverNotFoundException;

import java.sql.Connection;

public interface IJDBCDataSource {
	public Connection getConnection() throws JDBCConnectionException, DriverNotFoundException;

	public String getUrl();
}
