package com.sytalin.engine.api.permission;

/** Stand-in for the host's or the maker's com.sytalin.engine.api.permission.IntRange: only what the plug-ins call. */
import java.util.stream.IntStream;

public final class IntRange {
	private final int start;
	private final int end;

	public IntRange(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public IntStream stream() {
		return IntStream.range(start, end);
	}
}
