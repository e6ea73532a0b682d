package com.subx.jdbc.core.iapi.meta;

/** Stand-in for the maker's DatabaseColumn (com.subx.jdbc.core.iapi.meta): a column of a table with its java.sql.Types type, size and scale. */

import java.util.Objects;

public class DatabaseColumn {
	private final DatabaseObject table;
	private final String name;
	private final int type;
	private final int size;
	private final int scale;

	DatabaseColumn(DatabaseObject table, String name, int type, int size, int scale) {
		this.table = table;
		this.name = name;
		this.type = type;
		this.size = size;
		this.scale = scale;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getSize() {
		return size;
	}

	public int getScale() {
		return scale;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DatabaseColumn && ((DatabaseColumn) obj).table.equals(table) && ((DatabaseColumn) obj).name.equals(name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(table, name);
	}

	@Override
	public String toString() {
		return table + "." + name;
	}
}
