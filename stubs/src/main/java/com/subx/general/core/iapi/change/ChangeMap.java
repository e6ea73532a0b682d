package com.subx.general.core.iapi.change;

/** Stand-in for the maker's ChangeMap (com.subx.general.core.iapi.change): the map kind that model objects keep; here a plain insertion-ordered map. */

import java.util.LinkedHashMap;
import java.util.Map;

public class ChangeMap<K, V> extends LinkedHashMap<K, V> {
	public static <K, V> ChangeMap<K, V> create() {
		return new ChangeMap<>();
	}

	public static <K, V> ChangeMap<K, V> createCopy(Map<? extends K, ? extends V> map) {
		ChangeMap<K, V> copy = new ChangeMap<>();
		copy.putAll(map);
		return copy;
	}
}
