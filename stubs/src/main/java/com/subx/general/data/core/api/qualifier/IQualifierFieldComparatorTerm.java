package com.subx.general.data.core.api.qualifier;

/** Stand-in for the maker's IQualifierFieldComparatorTerm (com.subx.general.data.core.api.qualifier): a field compared with arguments. */
public interface IQualifierFieldComparatorTerm<F> extends IQualifierTerm {
	public QualifierComparator getComparator();

	public void setComparator(QualifierComparator comparator);
}
