package com.subx.general.data.core.api;

/** Stand-in for the maker's DataType (com.subx.general.data.core.api): only what the plug-ins call. */
public enum DataType {
	Integer(java.lang.Integer::valueOf),
	Double(java.lang.Double::valueOf),
	String(s -> s),
	Date(java.sql.Date::valueOf),
	DateTime(java.sql.Timestamp::valueOf);

	public interface Parser {
		public Object parse(String text);
	}

	private final Parser parser;

	private DataType(Parser parser) {
		this.parser = text -> {
			try {
				return parser.parse(text.trim());
			} catch (IllegalArgumentException e) {
				return null;
			}
		};
	}

	public Parser getParser() {
		return parser;
	}

	public boolean isNumeric() {
		return this == Integer || this == Double;
	}

	public boolean isDate() {
		return this == Date || this == DateTime;
	}
}
