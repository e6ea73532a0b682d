package com.sytalin.engine.api;

/** Stand-in for the host's or the maker's com.sytalin.engine.api.QNodeRange: only what the plug-ins call. */
import java.util.stream.Stream;

public interface QNodeRange {
	interface CategoryRange {
		Stream<QItem> streamItems();
	}

	CategoryRange getRangeForCategory(QCategory category);

	<T> T getInterface(Class<T> type);
}
