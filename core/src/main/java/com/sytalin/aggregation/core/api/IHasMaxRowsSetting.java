/*
 * Controls an optional cap on returned rows, with separate enabled flag and value and a default
 * cap of 1000. The cap can be set only when the limit syntax is known, since canSetMaxRows negates
 * hasUnknownLimitSyntax.
 */
package com.sytalin.aggregation.core.api;

public interface IHasMaxRowsSetting {

	public static final int DEFAULT_VALUE = 1000;

	public boolean hasUnknownLimitSyntax();

	public default boolean canSetMaxRows() {
		return !hasUnknownLimitSyntax();
	}

	public boolean isMaxRowsEnabled();

	public void setMaxRowsEnabled(boolean value);

	public int getMaxRowsValue();

	public void setMaxRowsValue(int value);
}
