package com.subx.jdbc.core.iapi.meta;

/** Stand-in for the maker's DatabaseCrossReference (com.subx.jdbc.core.iapi.meta): a foreign key column (secondary) referring to a primary key column. */
public class DatabaseCrossReference {
	private final DatabaseObject primary;
	private final DatabaseColumn primaryColumn;
	private final DatabaseObject secondary;
	private final DatabaseColumn secondaryColumn;

	DatabaseCrossReference(DatabaseObject primary, DatabaseColumn primaryColumn, DatabaseObject secondary, DatabaseColumn secondaryColumn) {
		this.primary = primary;
		this.primaryColumn = primaryColumn;
		this.secondary = secondary;
		this.secondaryColumn = secondaryColumn;
	}

	public DatabaseObject getPrimary() {
		return primary;
	}

	public DatabaseColumn getPrimaryColumn() {
		return primaryColumn;
	}

	public DatabaseObject getSecondary() {
		return secondary;
	}

	public DatabaseColumn getSecondaryColumn() {
		return secondaryColumn;
	}
}
