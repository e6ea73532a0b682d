package com.subx.general.core.api.region;

import java.util.Arrays;

/** Stand-in for the host's or the maker's com.subx.general.core.api.region.XCoordinate: only what the plug-ins call. */
public class XCoordinate {

	public static final Factory cFactory = new Factory();

	protected final int[] values;

	XCoordinate(int[] values) {
		this.values = values;
	}

	public int getArity() {
		return values.length;
	}

	public int getDimensionValue(int dimension) {
		return values[dimension];
	}

	public int product() {
		int product = 1;
		for (int value : values) {
			product *= value;
		}
		return product;
	}

	public int linearizedIndexIn(XCoordinate size) {
		int index = 0;
		for (int d = 0; d < values.length; d++) {
			index = index * size.values[d] + values[d];
		}
		return index;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof XCoordinate && Arrays.equals(values, ((XCoordinate) other).values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}

	public static class Mutable extends XCoordinate {

		Mutable(int[] values) {
			super(values);
		}

		public void setDimensionValue(int dimension, int value) {
			values[dimension] = value;
		}

		public void setAllDimensions(int value) {
			Arrays.fill(values, value);
		}
	}

	public static class Factory {

		public Mutable createMutable(int arity) {
			return new Mutable(new int[arity]);
		}
	}
}
