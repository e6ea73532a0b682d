package com.subx.columnstore.api.query.scalar;

/** Stand-in for the maker's column store XColumnReference (com.subx.columnstore.api.query.scalar): the value of a column. */

import com.subx.columnstore.api.XColumnDefinition;
import com.subx.columnstore.api.query.XExpression;

public class XColumnReference extends XExpression {
	public static final Factory cFactory = new Factory();

	public static class Factory {
		public XColumnReference create(XColumnDefinition column) {
			return new XColumnReference(column);
		}
	}

	private final XColumnDefinition column;

	private XColumnReference(XColumnDefinition column) {
		this.column = column;
	}

	@Override
	public Object evaluate(int row) {
		return column.getData().get(row);
	}
}
