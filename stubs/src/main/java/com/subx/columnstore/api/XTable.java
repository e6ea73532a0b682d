package com.subx.columnstore.api;

/** Stand-in for the maker's column store XTable (com.subx.columnstore.api): a table kept in a directory and queried in memory. */

import com.subx.columnstore.api.query.XExpression;
import com.subx.columnstore.api.query.XGrouping;
import com.subx.columnstore.api.query.XQueryResults;
import com.subx.columnstore.internal.Table;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface XTable {
	public static final Factory cFactory = new Factory();

	public static class Factory {
		public boolean exists(File directory) {
			return Table.getFile(directory).isFile();
		}

		public XTable create(File directory, ITableData data) throws IOException {
			return Table.create(directory, data);
		}

		public XTable open(File directory) throws IOException {
			return Table.open(directory);
		}
	}

	public List<XColumnDefinition> getColumns();

	public XColumnDefinition getColumn(String name);

	public int count(XExpression qualifier);

	public XQueryResults query(List<XExpression> expressions, XExpression qualifier);

	public XQueryResults query(List<XExpression> expressions, XExpression qualifier, List<XGrouping> groupings);
}
