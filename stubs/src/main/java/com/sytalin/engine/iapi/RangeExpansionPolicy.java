package com.sytalin.engine.iapi;

/** Stand-in for the host's or the maker's com.sytalin.engine.iapi.RangeExpansionPolicy: only what the plug-ins call. */
import java.util.function.Supplier;

public enum RangeExpansionPolicy {
	ExpandAbove, ExpandBelow;

	private static final ThreadLocal<RangeExpansionPolicy> cCurrent = new ThreadLocal<>();

	public static <T> T performWithExpansionPolicy(RangeExpansionPolicy policy, Supplier<T> operation) {
		RangeExpansionPolicy old = cCurrent.get();
		cCurrent.set(policy);
		try {
			return operation.get();
		} finally {
			cCurrent.set(old);
		}
	}
}
