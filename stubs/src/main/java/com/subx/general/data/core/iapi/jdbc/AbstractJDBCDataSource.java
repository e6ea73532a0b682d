package com.subx.general.data.core.iapi.jdbc;

/** Stand-in for the maker's AbstractJDBCDataSource (com.subx.general.data.core.iapi.jdbc): a JDBC source kept as connection info and an optional connection name. */

import com.subx.general.data.core.api.ForbiddenUrlException;
import com.subx.general.data.core.api.IJDBCDataSource;
import com.subx.general.data.core.api.IUrlBasedDataSource;
import com.subx.general.data.core.api.auth.IAuthInfoContext;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.subx.jdbc.core.api.DriverNotFoundException;

import java.sql.Connection;

public abstract class AbstractJDBCDataSource implements IJDBCDataSource, IUrlBasedDataSource, Cloneable {
	protected ConnectionInfo connectionInfo;
	protected String connectionName;
	protected transient Connection connex;

	public abstract Connection getConnection(IAuthInfoContext context) throws JDBCConnectionException, DriverNotFoundException;

	/** Opens a connection; the last one opened is kept in connex, which tells isConnected(). */
	@Override
	public Connection getConnection() throws JDBCConnectionException, DriverNotFoundException {
		Connection connection = getConnection(null);
		connex = connection;
		return connection;
	}

	/** True when a connection was opened since the source was last cleared. */
	public boolean isConnected() {
		return connex != null;
	}

	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	public String getConnectionName() {
		return connectionName;
	}

	@Override
	public String getUrl() {
		return connectionInfo != null ? connectionInfo.getUrl() : null;
	}

	public String resolveUrl() throws ForbiddenUrlException, JDBCConnectionException {
		assertValidUrl();
		return getUrl();
	}

	@Override
	public void assertValidUrl() throws ForbiddenUrlException {
		if (!IUrlBasedDataSource.isAllowed(getUrl()))
			throw ForbiddenUrlException.create(getUrl());
	}

	/** Queries run through CancelableQuery, so they can be canceled. */
	public boolean isCancelable() {
		return true;
	}

	public boolean hasConnectionInformation() {
		return connectionInfo != null;
	}

	public void setConnectionName(String name) {
		connectionName = name;
	}

	/** Named connections are not kept by this stand-in: the connection info is used as it is. */
	protected void resolveConnectionName() {
	}

	protected void clear() {
		connex = null;
	}
}
