package com.subx.columnstore.api.query.scalar;

/** Stand-in for the maker's column store XBoolean (com.subx.columnstore.api.query.scalar): a constant condition. */

import com.subx.columnstore.api.query.XExpression;

public class XBoolean extends XExpression {
	public static final Factory cFactory = new Factory();

	public static class Factory {
		public XBoolean create(boolean value) {
			return new XBoolean(value);
		}
	}

	private final boolean value;

	private XBoolean(boolean value) {
		this.value = value;
	}

	@Override
	public Object evaluate(int row) {
		return value;
	}
}
