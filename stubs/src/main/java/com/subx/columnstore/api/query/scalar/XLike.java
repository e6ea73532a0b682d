package com.subx.columnstore.api.query.scalar;

/** Stand-in for the maker's column store XLike (com.subx.columnstore.api.query.scalar): SQL LIKE matching ('%' any text, '_' one character). */

import com.subx.columnstore.api.query.XExpression;

import java.util.regex.Pattern;

public class XLike extends XExpression {
	public static final Factory cFactory = new Factory();

	public static class Factory {
		public XLike create(XExpression value, XExpression pattern) {
			return new XLike(value, pattern);
		}
	}

	private final XExpression value, pattern;

	private XLike(XExpression value, XExpression pattern) {
		this.value = value;
		this.pattern = pattern;
	}

	@Override
	public Object evaluate(int row) {
		Object v = value.evaluate(row);
		Object p = pattern.evaluate(row);
		if (v == null || p == null)
			return false;
		StringBuilder regex = new StringBuilder();
		for (char c : p.toString().toCharArray()) {
			if (c == '%')
				regex.append(".*");
			else if (c == '_')
				regex.append('.');
			else
				regex.append(Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(v.toString()).matches();
	}
}
