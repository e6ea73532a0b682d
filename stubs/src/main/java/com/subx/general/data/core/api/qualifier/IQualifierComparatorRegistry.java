package com.subx.general.data.core.api.qualifier;

/** Stand-in for the maker's IQualifierComparatorRegistry (com.subx.general.data.core.api.qualifier): the comparators a qualifier may use. */

import java.util.List;

public interface IQualifierComparatorRegistry {
	public List<QualifierComparator> getAllComparators();

	public default QualifierComparator getComparatorByName(String name) {
		return getAllComparators().stream().filter(c -> c.getName().equals(name)).findFirst().orElse(null);
	}
}
