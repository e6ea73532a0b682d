package com.subx.columnstore.api.query.scalar;

/** Stand-in for the maker's column store XBetween (com.subx.columnstore.api.query.scalar): low <= value <= high. */

import com.subx.columnstore.api.query.XExpression;

public class XBetween extends XExpression {
	public static final Factory cFactory = new Factory();

	public static class Factory {
		public XBetween create(XExpression value, XExpression low, XExpression high) {
			return new XBetween(value, low, high);
		}
	}

	private final XExpression value, low, high;

	private XBetween(XExpression value, XExpression low, XExpression high) {
		this.value = value;
		this.low = low;
		this.high = high;
	}

	@Override
	public Object evaluate(int row) {
		Object v = value.evaluate(row);
		Object l = low.evaluate(row);
		Object h = high.evaluate(row);
		return v != null && l != null && h != null && compare(v, l) >= 0 && compare(v, h) <= 0;
	}
}
