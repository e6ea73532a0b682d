/*
 * Lists fourteen qualifier comparators. Each has an argument count that includes the left-hand
 * field as {0}, a MessageFormat pattern, and an optional argument data type; a count of -1 means a
 * variable-length list, as for In and NotIn. AggregationQualifierComparators.map turns each
 * constant into its registry comparator.
 */
package com.sytalin.aggregation.core.api.qualifier;

import com.subx.general.data.core.api.DataType;

public enum Comparator {
	LessThan(2, "{0} < {1}"),  //$NON-NLS-1$
	LessThanOrEqualTo(2, "{0} <= {1}"), //$NON-NLS-1$
	EqualTo(2, "{0} = {1}"), //$NON-NLS-1$
	NotEqualTo(2, "{0} <> {1}"), //$NON-NLS-1$
	GreaterThanOrEqualTo(2, "{0} >= {1}"), //$NON-NLS-1$
	GreaterThan(2, "{0} > {1}"), //$NON-NLS-1$
	Like(2, "{0} LIKE {1}", DataType.String), //$NON-NLS-1$ 
	NotLike(2, "{0} NOT LIKE {1}", DataType.String), //$NON-NLS-1$
	Between(3, "{0} BETWEEN {1} AND {2}"), //$NON-NLS-1$
	NotBetween(3, "{0} NOT BETWEEN {1} AND {2}"), //$NON-NLS-1$
	IsNull(1, "{0} IS NULL"), //$NON-NLS-1$
	IsNotNull(1, "{0} IS NOT NULL"), //$NON-NLS-1$
	In(-1, "{0} IN ({1})"), //$NON-NLS-1$
	NotIn(-1, "{0} NOT IN ({1})");  //$NON-NLS-1$

	int args;
	String format;
	DataType argType;

	/**
	 * Leaves argType null, so only Like and NotLike report a type.
	 */
	private Comparator(int args, String format) {
		this(args,format,null);
	}

	private Comparator(int args, String format, DataType argType) {
		this.args = args;
		this.format = format;
		this.argType = argType;
	}

	public int getArgCount() {
		return args;
	}

	public DataType getArgType() {
		return argType;
	}
}
