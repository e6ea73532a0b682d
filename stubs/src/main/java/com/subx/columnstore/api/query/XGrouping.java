package com.subx.columnstore.api.query;

/** Stand-in for the maker's column store XGrouping (com.subx.columnstore.api.query): an expression to group rows by, optionally with an all-values summary. */
public class XGrouping {
	public static final Factory cFactory = new Factory();

	public static class Factory {
		public XGrouping create(XExpression expression, boolean summarize) {
			return new XGrouping(expression, summarize);
		}
	}

	private final XExpression expression;
	private final boolean summarize;

	private XGrouping(XExpression expression, boolean summarize) {
		this.expression = expression;
		this.summarize = summarize;
	}

	public XExpression getExpression() {
		return expression;
	}

	public boolean isSummarize() {
		return summarize;
	}
}
