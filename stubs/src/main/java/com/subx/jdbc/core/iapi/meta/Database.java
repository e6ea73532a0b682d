package com.subx.jdbc.core.iapi.meta;

/** Stand-in for the maker's Database (com.subx.jdbc.core.iapi.meta): the metadata of a JDBC source, read on a connection opened on first use. */

import com.subx.general.data.core.api.IJDBCDataSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Database {
	private final IJDBCDataSource source;
	private Connection connection;
	private String quoteString;

	public Database(IJDBCDataSource source) {
		this.source = source;
	}

	public synchronized DatabaseMetaData getMetaData() throws SQLException {
		if (connection == null || connection.isClosed())
			connection = source.getConnection();
		return connection.getMetaData();
	}

	public synchronized void close() {
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException e) {
			// the connection is dropped either way
		}
		connection = null;
	}

	public String getQuoteString() {
		if (quoteString == null) {
			try {
				quoteString = getMetaData().getIdentifierQuoteString().trim();
			} catch (SQLException e) {
				throw new IllegalStateException("Cannot read the database metadata: " + e.getMessage(), e);
			}
		}
		return quoteString;
	}

	public String getQuotedIdentifier(String name) {
		String quote = getQuoteString();
		if (quote.isEmpty() || name.startsWith(quote))
			return name;
		return quote + name.replace(quote, quote + quote) + quote;
	}

	/** The foreign keys between the table and others: those it refers to (and, with bothDirections, those referring to it), in its schema only unless otherSchemas. */
	public List<DatabaseCrossReference> getAllCrossReferences(DatabaseObject table, boolean otherSchemas, boolean bothDirections) throws SQLException {
		List<DatabaseCrossReference> references = new ArrayList<>();
		DatabaseMetaData meta = getMetaData();
		try (ResultSet rs = meta.getImportedKeys(table.getCatalogName(), table.getSchemaName(), table.getName())) {
			read(rs, table, otherSchemas, references);
		}
		if (bothDirections) {
			try (ResultSet rs = meta.getExportedKeys(table.getCatalogName(), table.getSchemaName(), table.getName())) {
				read(rs, table, otherSchemas, references);
			}
		}
		return references;
	}

	private void read(ResultSet rs, DatabaseObject table, boolean otherSchemas, List<DatabaseCrossReference> references) throws SQLException {
		while (rs.next()) {
			DatabaseObject primary = new DatabaseObject(table.getSchema(), rs.getString("PKTABLE_CAT"), rs.getString("PKTABLE_SCHEM"),
					rs.getString("PKTABLE_NAME"));
			DatabaseObject secondary = new DatabaseObject(table.getSchema(), rs.getString("FKTABLE_CAT"), rs.getString("FKTABLE_SCHEM"),
					rs.getString("FKTABLE_NAME"));
			if (!otherSchemas && !(Objects.equals(primary.getSchemaName(), secondary.getSchemaName())
					&& Objects.equals(primary.getCatalogName(), secondary.getCatalogName())))
				continue;
			references.add(new DatabaseCrossReference(primary, primary.column(rs.getString("PKCOLUMN_NAME")), secondary,
					secondary.column(rs.getString("FKCOLUMN_NAME"))));
		}
	}
}
