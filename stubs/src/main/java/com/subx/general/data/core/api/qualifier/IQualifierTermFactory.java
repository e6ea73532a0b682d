package com.subx.general.data.core.api.qualifier;

/** Stand-in for the maker's IQualifierTermFactory (com.subx.general.data.core.api.qualifier): creates qualifier terms over fields of type F. */
public interface IQualifierTermFactory<F> {
	public IQualifierFieldComparatorTerm<F> createFieldComparatorTerm(F field);
}
