package com.subx.general.data.core.api.qualifier;

/** Stand-in for the maker's QualifierComparator (com.subx.general.data.core.api.qualifier): a comparison with its name, label, argument count (-1: any) and optional argument type. */

import com.subx.general.data.core.api.DataType;

import java.util.Optional;

public class QualifierComparator {
	private final String name;
	private final String label;
	private final int argumentCount;
	private final DataType expectedType;

	public QualifierComparator(String name, String label, int argumentCount) {
		this(name, label, argumentCount, null);
	}

	public QualifierComparator(String name, String label, int argumentCount, DataType expectedType) {
		this.name = name;
		this.label = label;
		this.argumentCount = argumentCount;
		this.expectedType = expectedType;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public int getArgumentCount() {
		return argumentCount;
	}

	public Optional<DataType> getExpectedType() {
		return Optional.ofNullable(expectedType);
	}

	@Override
	public String toString() {
		return label;
	}
}
