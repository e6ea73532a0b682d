package com.subx.jdbc.core.iapi.meta;

/** Stand-in for the maker's DatabaseCatalog (com.subx.jdbc.core.iapi.meta): a catalog (null: any) of a database. */

import com.subx.general.data.core.api.IJDBCDataSource;

public class DatabaseCatalog {
	private final Database database;
	private final String name;

	public DatabaseCatalog(IJDBCDataSource source, String name) {
		this.database = new Database(source);
		this.name = name;
	}

	public Database getParent() {
		return database;
	}

	public String getName() {
		return name;
	}
}
