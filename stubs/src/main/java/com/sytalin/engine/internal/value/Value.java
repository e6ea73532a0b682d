package com.sytalin.engine.internal.value;

/** Stand-in for the host's cell values (com.sytalin.engine): a number, a string or a date held by a cell. */
import java.util.Objects;

import com.subx.general.core.api.value.XDateTime;
import com.sytalin.engine.api.QValue;

public final class Value implements QValue {
	public static final QValue cEmpty = new Value(null);

	private final Object value;

	private Value(Object value) {
		this.value = value;
	}

	public static QValue of(double number) {
		return new Value(number);
	}

	public static QValue of(String string) {
		return new Value(string);
	}

	@Override
	public boolean isEmpty() {
		return value == null;
	}

	@Override
	public boolean isError() {
		return false;
	}

	@Override
	public boolean isNumber() {
		return value instanceof Double;
	}

	@Override
	public boolean isString() {
		return value instanceof String;
	}

	@Override
	public boolean isDate() {
		return false;
	}

	@Override
	public double getNumberValue() {
		if (!isNumber()) {
			throw new IllegalStateException("not a number: " + value);
		}
		return (Double) value;
	}

	@Override
	public XDateTime getDateValue() {
		throw new IllegalStateException("not a date: " + value);
	}

	@Override
	public String getStringRepresentation() {
		if (value instanceof Double && (Double) value == Math.rint((Double) value) && !((Double) value).isInfinite()) {
			return Long.toString(((Double) value).longValue());
		}
		return value == null ? "" : value.toString();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Value && Objects.equals(value, ((Value) other).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return getStringRepresentation();
	}
}
