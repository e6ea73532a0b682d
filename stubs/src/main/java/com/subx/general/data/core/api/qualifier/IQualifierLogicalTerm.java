package com.subx.general.data.core.api.qualifier;

/** Stand-in for the maker's IQualifierLogicalTerm (com.subx.general.data.core.api.qualifier): terms joined by and/or. */
public interface IQualifierLogicalTerm extends IQualifierTerm {
	public LogicalOperator getOperator();

	public IQualifierTerm getLeftHandTerm();

	public IQualifierTerm getRightHandTerm();
}
