package com.subx.columnstore.api;

/** Stand-in for the maker's column store XColumnDefinition (com.subx.columnstore.api): name, label, type and data of a column. */

import com.subx.columnstore.api.column.XColumn;

import java.io.Serializable;

public class XColumnDefinition implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String label;
	private final ColumnType type;
	private final boolean primaryKey;
	private final XColumn data;

	public XColumnDefinition(String name, String label, ColumnType type, boolean primaryKey, XColumn data) {
		this.name = name;
		this.label = label;
		this.type = type;
		this.primaryKey = primaryKey;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public ColumnType getType() {
		return type;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public XColumn getData() {
		return data;
	}

	@Override
	public String toString() {
		return name;
	}
}
