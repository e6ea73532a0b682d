package com.subx.jdbc.core.iapi.meta;

/** Stand-in for the maker's DatabaseSchema (com.subx.jdbc.core.iapi.meta): a schema (null: any) of a catalog, where tables are looked up. */

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseSchema {
	private final DatabaseCatalog catalog;
	private final String name;

	public DatabaseSchema(DatabaseCatalog catalog, String name) {
		this.catalog = catalog;
		this.name = name;
	}

	public DatabaseCatalog getParent() {
		return catalog;
	}

	public Database getDatabase() {
		return catalog.getParent();
	}

	public String getQuotedName() {
		return name == null || name.isEmpty() ? name : getDatabase().getQuotedIdentifier(name);
	}

	/** The table or view of that name, matched exactly or else ignoring case; null when there is none. */
	public DatabaseObject findChild(String tableName) throws SQLException {
		List<DatabaseObject> tables = new ArrayList<>();
		try (ResultSet rs = getDatabase().getMetaData().getTables(catalog.getName(), name, null, null)) {
			while (rs.next())
				tables.add(new DatabaseObject(this, rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME")));
		}
		return tables.stream().filter(t -> t.getName().equals(tableName)).findFirst()
				.orElseGet(() -> tables.stream().filter(t -> t.getName().equalsIgnoreCase(tableName)).findFirst().orElse(null));
	}
}
