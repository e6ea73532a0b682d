package com.subx.general.data.core.api;

/** Stand-in for the maker's ITwoDimensionalData (com.subx.general.data.core.api): rows of typed columns, read with a cursor. */
public interface ITwoDimensionalData {
	public int getColumnCount();

	public int getRowCount();

	public String getColumnName(int column);

	public default String getColumnLabel(int column) {
		return getColumnName(column);
	}

	public DataType getType(int column);

	public default boolean isPrimaryKey(int column) {
		return false;
	}

	public void rewind();

	public boolean nextRecord();

	public Object getColumn(int column);

	public void dispose();
}
