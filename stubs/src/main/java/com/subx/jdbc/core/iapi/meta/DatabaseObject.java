package com.subx.jdbc.core.iapi.meta;

/** Stand-in for the maker's DatabaseObject (com.subx.jdbc.core.iapi.meta): a table or view, with its columns and primary key read from the metadata. */

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class DatabaseObject {
	private final DatabaseSchema schema;
	private final String catalogName;
	private final String schemaName;
	private final String name;

	DatabaseObject(DatabaseSchema schema, String catalogName, String schemaName, String name) {
		this.schema = schema;
		this.catalogName = catalogName;
		this.schemaName = schemaName;
		this.name = name;
	}

	DatabaseSchema getSchema() {
		return schema;
	}

	String getCatalogName() {
		return catalogName;
	}

	String getSchemaName() {
		return schemaName;
	}

	DatabaseColumn column(String columnName) {
		return new DatabaseColumn(this, columnName, 0, 0, 0);
	}

	public String getName() {
		return name;
	}

	public List<DatabaseColumn> getChildren() throws SQLException {
		List<DatabaseColumn> columns = new ArrayList<>();
		try (ResultSet rs = schema.getDatabase().getMetaData().getColumns(catalogName, schemaName, name, null)) {
			while (rs.next())
				columns.add(new DatabaseColumn(this, rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"),
						rs.getInt("DECIMAL_DIGITS")));
		}
		return columns;
	}

	public List<DatabaseColumn> getPrimaryKeys() throws SQLException {
		DatabaseMetaData meta = schema.getDatabase().getMetaData();
		Map<Short, String> names = new TreeMap<>();
		try (ResultSet rs = meta.getPrimaryKeys(catalogName, schemaName, name)) {
			while (rs.next())
				names.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
		}
		List<DatabaseColumn> keys = new ArrayList<>();
		List<DatabaseColumn> columns = getChildren();
		for (String key : names.values())
			columns.stream().filter(c -> c.getName().equals(key)).findFirst().ifPresent(keys::add);
		return keys;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DatabaseObject))
			return false;
		DatabaseObject other = (DatabaseObject) obj;
		return Objects.equals(catalogName, other.catalogName) && Objects.equals(schemaName, other.schemaName) && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(catalogName, schemaName, name);
	}

	@Override
	public String toString() {
		return name;
	}
}
