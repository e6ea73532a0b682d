package com.subx.general.data.core.api.qualifier;

/** Stand-in for the maker's IQualifierExpression (com.subx.general.data.core.api.qualifier): an argument of a comparison. */

import com.subx.general.data.core.api.DataType;

public interface IQualifierExpression {
	public DataType getType();

	public String getUnquotedStringRepresentation();

	public interface Value {
		public Object getValue();
	}

	public interface Field<F> {
		public F getField();
	}
}
