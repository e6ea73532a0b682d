package com.subx.general.data.core.api.qualifier;

/** Stand-in for the maker's BasicQualifierComparators (com.subx.general.data.core.api.qualifier): the six plain comparisons. */

import java.util.List;

public class BasicQualifierComparators implements IQualifierComparatorRegistry {
	public static final QualifierComparator LESS_THAN = new QualifierComparator("LESS_THAN", "<", 2);
	public static final QualifierComparator LESS_OR_EQUAL = new QualifierComparator("LESS_OR_EQUAL", "<=", 2);
	public static final QualifierComparator EQUALS = new QualifierComparator("EQUALS", "=", 2);
	public static final QualifierComparator NOT_EQUALS = new QualifierComparator("NOT_EQUALS", "<>", 2);
	public static final QualifierComparator GREATER_OR_EQUAL = new QualifierComparator("GREATER_OR_EQUAL", ">=", 2);
	public static final QualifierComparator GREATER_THAN = new QualifierComparator("GREATER_THAN", ">", 2);

	protected BasicQualifierComparators() {
	}

	@Override
	public List<QualifierComparator> getAllComparators() {
		return List.of(LESS_THAN, LESS_OR_EQUAL, EQUALS, NOT_EQUALS, GREATER_OR_EQUAL, GREATER_THAN);
	}
}
