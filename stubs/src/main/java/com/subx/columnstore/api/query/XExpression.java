package com.subx.columnstore.api.query;

/** Stand-in for the maker's column store XExpression (com.subx.columnstore.api.query): an expression evaluated on one row of a table. */
public abstract class XExpression {
	public abstract Object evaluate(int row);

	public boolean isTrue(int row) {
		return Boolean.TRUE.equals(evaluate(row));
	}

	public static int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		@SuppressWarnings("unchecked")
		Comparable<Object> c = (Comparable<Object>) a;
		return c.compareTo(b);
	}
}
