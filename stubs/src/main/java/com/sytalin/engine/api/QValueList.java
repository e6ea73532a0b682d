package com.sytalin.engine.api;

/** Stand-in for the host's or the maker's com.sytalin.engine.api.QValueList: only what the plug-ins call. */
import java.util.stream.Stream;

public interface QValueList {
	Stream<QValue> stream();
}
