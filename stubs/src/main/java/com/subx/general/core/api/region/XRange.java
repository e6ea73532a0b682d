package com.subx.general.core.api.region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import com.subx.general.core.api.collection.SubxIterator;

/** Stand-in for the host's or the maker's com.subx.general.core.api.region.XRange: only what the plug-ins call. */
public class XRange {

	protected final int[] start;
	protected final int[] end;

	XRange(int[] start, int[] end) {
		this.start = start;
		this.end = end;
	}

	private boolean isEmpty() {
		for (int d = 0; d < start.length; d++) {
			if (start[d] > end[d]) {
				return true;
			}
		}
		return false;
	}

	public Mutable mutableCopy() {
		return new Mutable(start.clone(), end.clone());
	}

	public SubxIterator<XCoordinate> iterator() {
		return new SubxIterator<XCoordinate>() {
			private int[] next = isEmpty() ? null : start.clone();

			@Override
			public boolean hasNext() {
				return next != null;
			}

			@Override
			public XCoordinate next() {
				if (next == null) {
					throw new NoSuchElementException();
				}
				XCoordinate current = new XCoordinate(next.clone());
				int d = next.length - 1;
				while (d >= 0 && next[d] == end[d]) {
					next[d] = start[d];
					d--;
				}
				if (d < 0) {
					next = null;
				} else {
					next[d]++;
				}
				return current;
			}
		};
	}

	public Stream<XCoordinate> stream() {
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator(), Spliterator.ORDERED | Spliterator.NONNULL), false);
	}

	public List<XRange> subtract(List<XRange> others) {
		List<XRange> result = new ArrayList<>();
		if (!isEmpty()) {
			result.add(mutableCopy());
		}
		for (XRange other : others) {
			List<XRange> next = new ArrayList<>();
			for (XRange range : result) {
				range.subtract(other, next);
			}
			result = next;
		}
		return result;
	}

	private void subtract(XRange other, List<XRange> result) {
		for (int d = 0; d < start.length; d++) {
			if (start[d] > other.end[d] || other.start[d] > end[d]) {
				result.add(this);
				return;
			}
		}
		Mutable rest = mutableCopy();
		for (int d = 0; d < start.length; d++) {
			if (rest.start[d] < other.start[d]) {
				Mutable piece = rest.mutableCopy();
				piece.end[d] = other.start[d] - 1;
				result.add(piece);
				rest.start[d] = other.start[d];
			}
			if (rest.end[d] > other.end[d]) {
				Mutable piece = rest.mutableCopy();
				piece.start[d] = other.end[d] + 1;
				result.add(piece);
				rest.end[d] = other.end[d];
			}
		}
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof XRange && Arrays.equals(start, ((XRange) other).start) && Arrays.equals(end, ((XRange) other).end);
	}

	@Override
	public int hashCode() {
		return 31 * Arrays.hashCode(start) + Arrays.hashCode(end);
	}

	@Override
	public String toString() {
		return Arrays.toString(start) + "-" + Arrays.toString(end);
	}

	public static class Mutable extends XRange {

		public Mutable(XCoordinate from, XCoordinate to) {
			this(from.values.clone(), to.values.clone());
		}

		Mutable(int[] start, int[] end) {
			super(start, end);
		}

		public void setRange(int dimension, int from, int to) {
			start[dimension] = from;
			end[dimension] = to;
		}

		public void setWhereSpecified(XCoordinate coordinate) {
			for (int d = 0; d < start.length; d++) {
				int value = coordinate.getDimensionValue(d);
				if (value != Integer.MIN_VALUE) {
					setRange(d, value, value);
				}
			}
		}
	}
}
