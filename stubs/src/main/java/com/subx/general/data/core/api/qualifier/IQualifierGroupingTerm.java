package com.subx.general.data.core.api.qualifier;

/** Stand-in for the maker's IQualifierGroupingTerm (com.subx.general.data.core.api.qualifier): a parenthesized, possibly negated term. */
public interface IQualifierGroupingTerm extends IQualifierTerm {
	public boolean isNegated();
}
