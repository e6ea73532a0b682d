package com.subx.columnstore.internal;

/** Stand-in for the maker's column store Table (com.subx.columnstore.internal): the columns of a table, serialized to one file of its directory; queries filter, group and aggregate in memory. */

import com.subx.columnstore.api.ColumnType;
import com.subx.columnstore.api.ITableData;
import com.subx.columnstore.api.XColumnDefinition;
import com.subx.columnstore.api.XTable;
import com.subx.columnstore.api.column.XColumn;
import com.subx.columnstore.api.query.XExpression;
import com.subx.columnstore.api.query.XGrouping;
import com.subx.columnstore.api.query.XQueryResults;
import com.subx.columnstore.api.query.aggregation.XAggregation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Table implements XTable {
	private static final String cFileName = "table.columns";
	private static final Object cAll = new Object();

	private final List<XColumnDefinition> columns;
	private final int rowCount;

	private Table(List<XColumnDefinition> columns, int rowCount) {
		this.columns = columns;
		this.rowCount = rowCount;
	}

	public static File getFile(File directory) {
		return new File(directory, cFileName);
	}

	public static Table create(File directory, ITableData data) throws IOException {
		int count = data.getColumnCount();
		List<List<Object>> values = new ArrayList<>();
		for (int c = 0; c < count; c++)
			values.add(new ArrayList<>());
		int rows = 0;
		while (data.nextRecord()) {
			rows++;
			for (int c = 0; c < count; c++)
				values.get(c).add(data.isNull(c) ? null : read(data, c));
		}
		List<XColumnDefinition> columns = new ArrayList<>();
		for (int c = 0; c < count; c++) {
			ColumnType type = data.getColumnType(c);
			XColumn column = type == ColumnType.Integer || type == ColumnType.Double ? new XColumn(values.get(c)) : new XColumn.Mapped(values.get(c));
			columns.add(new XColumnDefinition(data.getColumnName(c), data.getColumnLabel(c), type, data.isPrimaryKey(c), column));
		}
		directory.mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(getFile(directory))))) {
			out.writeInt(rows);
			out.writeObject(new ArrayList<>(columns));
		}
		return new Table(columns, rows);
	}

	private static Object read(ITableData data, int column) {
		switch (data.getColumnType(column)) {
		case Integer:
			return data.getIntValue(column);
		case Double:
			return data.getDoubleValue(column);
		case Date:
			return data.getDateValue(column);
		case DateTime:
			return data.getDateTimeValue(column);
		default:
			return data.getStringValue(column);
		}
	}

	@SuppressWarnings("unchecked")
	public static Table open(File directory) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(getFile(directory))))) {
			int rows = in.readInt();
			return new Table((List<XColumnDefinition>) in.readObject(), rows);
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	@Override
	public List<XColumnDefinition> getColumns() {
		return columns;
	}

	@Override
	public XColumnDefinition getColumn(String name) {
		return columns.stream().filter(c -> c.getName().equals(name)).findFirst().orElse(null);
	}

	private List<Integer> select(XExpression qualifier) {
		List<Integer> rows = new ArrayList<>();
		for (int row = 0; row < rowCount; row++) {
			if (qualifier == null || qualifier.isTrue(row))
				rows.add(row);
		}
		return rows;
	}

	@Override
	public int count(XExpression qualifier) {
		return select(qualifier).size();
	}

	@Override
	public XQueryResults query(List<XExpression> expressions, XExpression qualifier) {
		Results results = new Results();
		for (int row : select(qualifier)) {
			Object[] values = new Object[expressions.size()];
			for (int i = 0; i < values.length; i++)
				values[i] = expressions.get(i).evaluate(row);
			results.add(values, new boolean[values.length]);
		}
		return results;
	}

	/** One result row per group of the groupings' values; a grouping that summarizes also gets rows where it takes all values. */
	@Override
	public XQueryResults query(List<XExpression> expressions, XExpression qualifier, List<XGrouping> groupings) {
		List<Integer> summarizing = new ArrayList<>();
		for (int g = 0; g < groupings.size(); g++) {
			if (groupings.get(g).isSummarize())
				summarizing.add(g);
		}
		Map<List<Object>, List<Integer>> groups = new LinkedHashMap<>();
		List<Integer> rows = select(qualifier);
		if (groupings.isEmpty()) {
			groups.put(List.of(), rows);
		} else {
			for (int row : rows) {
				Object[] key = new Object[groupings.size()];
				for (int g = 0; g < key.length; g++)
					key[g] = groupings.get(g).getExpression().evaluate(row);
				for (int mask = 0; mask < 1 << summarizing.size(); mask++) {
					Object[] rolled = key.clone();
					for (int s = 0; s < summarizing.size(); s++) {
						if ((mask & 1 << s) != 0)
							rolled[summarizing.get(s)] = cAll;
					}
					groups.computeIfAbsent(Arrays.asList(rolled), k -> new ArrayList<>()).add(row);
				}
			}
		}
		Results results = new Results();
		for (Map.Entry<List<Object>, List<Integer>> group : groups.entrySet()) {
			Object[] values = new Object[expressions.size()];
			boolean[] summary = new boolean[values.length];
			List<Integer> groupRows = group.getValue();
			for (int i = 0; i < values.length; i++) {
				XExpression expression = expressions.get(i);
				int g = indexOf(groupings, expression);
				if (g >= 0) {
					values[i] = group.getKey().get(g);
					if (values[i] == cAll) {
						values[i] = null;
						summary[i] = true;
					}
				} else if (expression instanceof XAggregation)
					values[i] = ((XAggregation) expression).aggregate(groupRows);
				else
					values[i] = groupRows.isEmpty() ? null : expression.evaluate(groupRows.get(0));
			}
			results.add(values, summary);
		}
		return results;
	}

	private static int indexOf(List<XGrouping> groupings, XExpression expression) {
		for (int g = 0; g < groupings.size(); g++) {
			if (groupings.get(g).getExpression() == expression)
				return g;
		}
		return -1;
	}

	public static List<List<Object>> convertToList(XQueryResults results) {
		List<List<Object>> list = new ArrayList<>();
		for (Object[] values : ((Results) results).values)
			list.add(new ArrayList<>(Arrays.asList(values)));
		return list;
	}

	private static class Results implements XQueryResults {
		final List<Object[]> values = new ArrayList<>();
		final List<boolean[]> summaries = new ArrayList<>();
		int row = -1;

		void add(Object[] rowValues, boolean[] summary) {
			values.add(rowValues);
			summaries.add(summary);
		}

		@Override
		public int getRowCount() {
			return values.size();
		}

		@Override
		public void rewind() {
			row = -1;
		}

		@Override
		public boolean nextRow() {
			return ++row < values.size();
		}

		@Override
		public Object getField(int index) {
			return values.get(row)[index];
		}

		@Override
		public boolean isSummaryRow(int index) {
			return summaries.get(row)[index];
		}
	}
}
