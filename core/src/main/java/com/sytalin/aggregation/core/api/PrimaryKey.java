/*
 * An immutable pair of a key value and a separate value that is used for display.
 * QuantizedField.getValueLabel passes the display value on when a PrimaryKeyLabelQuantizer is in
 * use.
 */
package com.sytalin.aggregation.core.api;

public class PrimaryKey {

	private final Object value;
	private final Object primaryKeyLabelValue;

	public PrimaryKey(Object value, Object primaryKeyLabelValue) {
		super();
		this.value = value;
		this.primaryKeyLabelValue = primaryKeyLabelValue;
	}

	public String getStringValue() {
		// A null value gives null rather than the text "null"; toString, by contrast, prints "null
		// (x)".
		return value != null ? value.toString() : null;
	}

	public Object getValue() {
		return value;
	}

	public Object getPrimaryKeyLabelValue() {
		return primaryKeyLabelValue;
	}

	@Override
	public String toString() {
		return value + " (" + primaryKeyLabelValue + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}

}
