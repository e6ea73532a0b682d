package com.subx.general.data.core.api.qualifier;

/** Stand-in for the maker's IQualifierTerm (com.subx.general.data.core.api.qualifier): a node of a qualifier tree. */
public interface IQualifierTerm {
	public boolean isValid();
}
