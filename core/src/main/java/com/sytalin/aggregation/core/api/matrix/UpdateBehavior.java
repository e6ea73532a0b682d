/*
 * Enumerates three update behaviors. Each holds a localized label that is looked up once when the
 * enum loads and is returned by toString.
 */
package com.sytalin.aggregation.core.api.matrix;

public enum UpdateBehavior {
	KEEP_ALL(Messages.getString("UpdateBehavior.KeepAll")), //$NON-NLS-1$

	REMOVE_DATA(Messages.getString("UpdateBehavior.RemoveData")), //$NON-NLS-1$

	REMOVE_ITEMS(Messages.getString("UpdateBehavior.RemoveItems")); //$NON-NLS-1$

	private String label;

	private UpdateBehavior(String string) {
		label = string;
	}

	@Override
	public String toString() {
		return label;
	}
}
