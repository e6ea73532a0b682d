package com.subx.columnstore.api.query.scalar;

/** Stand-in for the maker's column store XComparator (com.subx.columnstore.api.query.scalar): compares two expressions. */

import com.subx.columnstore.api.query.XExpression;

public class XComparator extends XExpression {
	public static final Factory cFactory = new Factory();

	public enum Comp {
		LessThan,
		LessThanOrEqualTo,
		EqualTo,
		GreaterThanOrEqualTo,
		GreaterThan
	}

	public static class Factory {
		public XComparator create(XExpression left, Comp comp, XExpression right) {
			return new XComparator(left, comp, right);
		}
	}

	private final XExpression left, right;
	private final Comp comp;

	private XComparator(XExpression left, Comp comp, XExpression right) {
		this.left = left;
		this.comp = comp;
		this.right = right;
	}

	@Override
	public Object evaluate(int row) {
		Object a = left.evaluate(row);
		Object b = right.evaluate(row);
		if (a == null || b == null)
			return false;
		int c = compare(a, b);
		switch (comp) {
		case LessThan:
			return c < 0;
		case LessThanOrEqualTo:
			return c <= 0;
		case EqualTo:
			return c == 0;
		case GreaterThanOrEqualTo:
			return c >= 0;
		default:
			return c > 0;
		}
	}
}
