/*
 * Keeps a list of distinct columns and moves them together like a cursor. addColumn removes
 * duplicates and returns each column's position in the list. rewind resets every column. next
 * advances the columns in order and reports whether all of them still have a row.
 */
package com.sytalin.aggregation.core.internal.columnstore;

import com.subx.columnstore.api.column.XColumn;
import com.subx.general.core.iapi.collection.CollectionUtilities;

import java.util.List;

public class QueryContext {
	List<XColumn> columns = CollectionUtilities.createArrayList();

	public XColumn get(int index) {
		return columns.get(index);
	}
	
	public int addColumn(XColumn column) {
		// indexOf matches by equals, so adding columns A, B, A returns 0, 1, 0 and keeps only two
		// entries.
		int index = columns.indexOf(column);
		if (index < 0) {
			index = columns.size();
			columns.add(column);
		}
		
		return index;
	}
	
	public void rewind() {
		int end = columns.size();
		for(int ct=0; ct < end; ct++) {
			columns.get(ct).rewind();
		}
	}
	
	public boolean next() {
		int end = columns.size();
		for(int ct=0; ct < end; ct++) {
			// The loop stops at the first column that is exhausted, so the columns after it are
			// not advanced on this call.
			if (!columns.get(ct).next()) {
				return false;
			}
		}
		return true;
	}
	
	public int getRowCount() {
		// The row count comes from the first column alone, so at least one column must have been
		// added first.
		return columns.get(0).getSize();
	}
}
