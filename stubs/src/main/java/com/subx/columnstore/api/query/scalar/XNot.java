package com.subx.columnstore.api.query.scalar;

/** Stand-in for the maker's column store XNot (com.subx.columnstore.api.query.scalar): negates a condition. */

import com.subx.columnstore.api.query.XExpression;

public class XNot extends XExpression {
	public static final Factory cFactory = new Factory();

	public static class Factory {
		public XNot create(XExpression term) {
			return new XNot(term);
		}
	}

	private final XExpression term;

	private XNot(XExpression term) {
		this.term = term;
	}

	@Override
	public Object evaluate(int row) {
		return term != null && !term.isTrue(row);
	}
}
