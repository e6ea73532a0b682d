package com.subx.columnstore.api.query.scalar;

/** Stand-in for the maker's column store XIn (com.subx.columnstore.api.query.scalar): value equals one of a list. */

import com.subx.columnstore.api.query.XExpression;

public class XIn extends XExpression {
	public static final Factory cFactory = new Factory();

	public static class Factory {
		public XIn create(XExpression value, XExpression[] candidates) {
			return new XIn(value, candidates);
		}
	}

	private final XExpression value;
	private final XExpression[] candidates;

	private XIn(XExpression value, XExpression[] candidates) {
		this.value = value;
		this.candidates = candidates;
	}

	@Override
	public Object evaluate(int row) {
		Object v = value.evaluate(row);
		if (v == null)
			return false;
		for (XExpression candidate : candidates) {
			Object c = candidate.evaluate(row);
			if (c != null && compare(v, c) == 0)
				return true;
		}
		return false;
	}
}
