/*
 * Row cursor over query results: advance with nextRow, read values by field, rewind, or dispose.
 */
package com.sytalin.aggregation.core.api;

public interface IQueryResults<T>
{
	public boolean nextRow();

	public <F extends T> Object getValue( F pField );

	public void rewind();

	public void dispose();

	public int getRowCount();

}
