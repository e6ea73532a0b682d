package com.subx.general.data.core.api.qualifier;

/** Stand-in for the maker's LogicalOperator (com.subx.general.data.core.api.qualifier): how a logical term joins its terms. */
public enum LogicalOperator {
	AND,
	OR
}
