package com.subx.columnstore.api.query;

/** Stand-in for the maker's column store XConstant (com.subx.columnstore.api.query): a literal value. */

import com.subx.columnstore.api.SimpleDate;
import com.subx.columnstore.api.SimpleDateTime;

public class XConstant extends XExpression {
	public static final Factory cFactory = new Factory();

	public static class Factory {
		/** The text comes escaped (quotes, newlines and backslashes behind a backslash), as for a query literal. */
		public XConstant create(String value) {
			StringBuilder b = new StringBuilder(value.length());
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				if (c == '\\' && i + 1 < value.length()) {
					c = value.charAt(++i);
					b.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c);
				} else
					b.append(c);
			}
			return new XConstant(b.toString());
		}

		public XConstant create(int value) {
			return new XConstant(value);
		}

		public XConstant create(double value) {
			return new XConstant(value);
		}

		public XConstant create(SimpleDate value) {
			return new XConstant(value);
		}

		public XConstant create(SimpleDateTime value) {
			return new XConstant(value);
		}
	}

	private final Object value;

	private XConstant(Object value) {
		this.value = value;
	}

	@Override
	public Object evaluate(int row) {
		return value;
	}
}
