package com.subx.columnstore.api;

/** Stand-in for the maker's column store ITableData (com.subx.columnstore.api): the rows a table is built from. */
public interface ITableData {
	public int getColumnCount();

	public int getRowCount();

	public String getColumnName(int column);

	public String getColumnLabel(int column);

	public ColumnType getColumnType(int column);

	public boolean isPrimaryKey(int column);

	public boolean nextRecord();

	public boolean isNull(int column);

	public String getStringValue(int column);

	public int getIntValue(int column);

	public double getDoubleValue(int column);

	public SimpleDate getDateValue(int column);

	public SimpleDateTime getDateTimeValue(int column);
}
