package com.subx.columnstore.api.query.scalar;

/** Stand-in for the maker's column store XBin (com.subx.columnstore.api.query.scalar): the index k of the bin [offset + k * width, offset + (k + 1) * width) a number falls in. */

import com.subx.columnstore.api.query.XExpression;

public class XBin extends XExpression {
	public static final Factory cFactory = new Factory();

	public static class Factory {
		public XBin create(XExpression value, double offset, double width) {
			return new XBin(value, offset, width);
		}
	}

	private final XExpression value;
	private final double offset, width;

	private XBin(XExpression value, double offset, double width) {
		this.value = value;
		this.offset = offset;
		this.width = width;
	}

	@Override
	public Object evaluate(int row) {
		Object v = value.evaluate(row);
		if (v == null)
			return null;
		return Math.floor((((Number) v).doubleValue() - offset) / width);
	}
}
