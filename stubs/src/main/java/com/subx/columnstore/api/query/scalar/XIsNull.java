package com.subx.columnstore.api.query.scalar;

/** Stand-in for the maker's column store XIsNull (com.subx.columnstore.api.query.scalar): the value is missing. */

import com.subx.columnstore.api.query.XExpression;

public class XIsNull extends XExpression {
	public static final Factory cFactory = new Factory();

	public static class Factory {
		public XIsNull create(XExpression value) {
			return new XIsNull(value);
		}
	}

	private final XExpression value;

	private XIsNull(XExpression value) {
		this.value = value;
	}

	@Override
	public Object evaluate(int row) {
		return value.evaluate(row) == null;
	}
}
