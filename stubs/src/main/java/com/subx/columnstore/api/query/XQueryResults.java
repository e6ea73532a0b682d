package com.subx.columnstore.api.query;

/** Stand-in for the maker's column store XQueryResults (com.subx.columnstore.api.query): the rows of a query, read with a cursor. */
public interface XQueryResults {
	public int getRowCount();

	public void rewind();

	public boolean nextRow();

	public Object getField(int index);

	public boolean isSummaryRow(int index);
}
