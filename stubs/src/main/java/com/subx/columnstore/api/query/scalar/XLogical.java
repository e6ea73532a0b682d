package com.subx.columnstore.api.query.scalar;

/** Stand-in for the maker's column store XLogical (com.subx.columnstore.api.query.scalar): and/or of conditions. */

import com.subx.columnstore.api.query.XExpression;

public class XLogical extends XExpression {
	public static final Factory cFactory = new Factory();

	public enum Op {
		And,
		Or
	}

	public static class Factory {
		public XLogical create(Op op, XExpression... terms) {
			return new XLogical(op, terms);
		}
	}

	private final Op op;
	private final XExpression[] terms;

	private XLogical(Op op, XExpression[] terms) {
		this.op = op;
		this.terms = terms;
	}

	@Override
	public Object evaluate(int row) {
		for (XExpression term : terms) {
			boolean value = term == null || term.isTrue(row);
			if (op == Op.And && !value)
				return false;
			if (op == Op.Or && value)
				return true;
		}
		return op == Op.And;
	}
}
