package com.subx.general.core.iapi.collection;

/** Stand-in for the maker's CollectionUtilities (com.subx.general.core.iapi.collection): only what the plug-ins call. */

import com.subx.general.core.iapi.XCloneContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class CollectionUtilities {
	public static <T> ArrayList<T> createArrayList() {
		return new ArrayList<>();
	}

	public static <T> List<T> reversed(List<T> list) {
		List<T> result = new ArrayList<>(list.size());
		for (int i = list.size() - 1; i >= 0; i--) {
			result.add(list.get(i));
		}
		return result;
	}

	public static <T> Optional<T> restrict(Optional<?> optional, Class<T> type) {
		return optional.filter(type::isInstance).map(type::cast);
	}

	public static <T> Stream<T> restrict(Stream<?> stream, Class<T> type) {
		return stream.filter(type::isInstance).map(type::cast);
	}

	public static <T> Stream<T> restrict(Collection<?> collection, Class<T> type) {
		return restrict(collection.stream(), type);
	}

	public static <T> List<T> deepClone(List<T> list) {
		return XCloneContext.inContext(() -> {
			List<T> result = new ArrayList<>(list.size());
			for (T element : list) {
				result.add(XCloneContext.cInstance.clone(element));
			}
			return result;
		});
	}

	public static Stream<String> intersperse(Stream<String> stream, String separator) {
		return stream.flatMap(s -> Stream.of(separator, s)).skip(1);
	}

	@SuppressWarnings("unchecked")
	public static <T> Class<List<T>> getClassForList(Class<T> elementType) {
		return (Class<List<T>>) (Class<?>) List.class;
	}

	@SuppressWarnings("unchecked")
	public static <T> Class<Set<T>> getClassForSet(Class<T> elementType) {
		return (Class<Set<T>>) (Class<?>) Set.class;
	}

	@SuppressWarnings("unchecked")
	public static <K, V> Class<Map<K, V>> getClassForMap(Class<K> keyType, Class<V> valueType) {
		return (Class<Map<K, V>>) (Class<?>) Map.class;
	}

	public static Comparator<String> alphaNumericComparator(boolean ignoreCase) {
		return (a, b) -> compareAlphaNumeric(a, b, ignoreCase);
	}

	private static int compareAlphaNumeric(String a, String b, boolean ignoreCase) {
		int i = 0, j = 0;
		while (i < a.length() && j < b.length()) {
			char ca = a.charAt(i), cb = b.charAt(j);
			if (Character.isDigit(ca) && Character.isDigit(cb)) {
				int si = i, sj = j;
				while (i < a.length() && Character.isDigit(a.charAt(i))) {
					i++;
				}
				while (j < b.length() && Character.isDigit(b.charAt(j))) {
					j++;
				}
				String na = a.substring(si, i).replaceFirst("^0+(?=.)", "");
				String nb = b.substring(sj, j).replaceFirst("^0+(?=.)", "");
				int c = na.length() != nb.length() ? na.length() - nb.length() : na.compareTo(nb);
				if (c != 0) {
					return c;
				}
			} else {
				if (ignoreCase) {
					ca = Character.toLowerCase(Character.toUpperCase(ca));
					cb = Character.toLowerCase(Character.toUpperCase(cb));
				}
				if (ca != cb) {
					return ca - cb;
				}
				i++;
				j++;
			}
		}
		return (a.length() - i) - (b.length() - j);
	}
}
