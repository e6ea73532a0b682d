package com.subx.columnstore.api.column;

/** Stand-in for the maker's column store XColumn (com.subx.columnstore.api.column): the values of one column, with a cursor. */

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XColumn implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Object[] values;
	private transient int position = -1;

	public XColumn(List<?> values) {
		this.values = values.toArray();
	}

	public Object get(int row) {
		return values[row];
	}

	public int getSize() {
		return values.length;
	}

	public void rewind() {
		position = -1;
	}

	public boolean next() {
		return ++position < getSize();
	}

	/** A column that keeps each distinct value once and stores the rows as indices into that map. */
	public static class Mapped extends XColumn {
		private static final long serialVersionUID = 1L;

		private final Object[] map;
		private final int[] codes;

		public Mapped(List<?> values) {
			super(List.of());
			List<Object> distinct = new ArrayList<>();
			Map<Object, Integer> indices = new HashMap<>();
			codes = new int[values.size()];
			for (int row = 0; row < codes.length; row++) {
				codes[row] = indices.computeIfAbsent(values.get(row), v -> {
					distinct.add(v);
					return distinct.size() - 1;
				});
			}
			map = distinct.toArray();
		}

		public Object[] getMap() {
			return map.clone();
		}

		@Override
		public Object get(int row) {
			return map[codes[row]];
		}

		@Override
		public int getSize() {
			return codes.length;
		}
	}
}
