package com.subx.general.core.iapi.change;

/** Stand-in for the maker's ChangeList (com.subx.general.core.iapi.change): the list kind that model objects keep; here a plain array list. */

import com.subx.general.core.iapi.XCloneContext;

import java.util.ArrayList;
import java.util.Collection;

public class ChangeList<T> extends ArrayList<T> {
	public ChangeList() {
	}

	public ChangeList(Collection<? extends T> elements) {
		super(elements);
	}

	public static <T> ChangeList<T> create() {
		return new ChangeList<>();
	}

	public static <T> ChangeList<T> create(Collection<? extends T> elements) {
		return new ChangeList<>(elements);
	}

	public static <T> ChangeList<T> createCopy(Collection<? extends T> elements) {
		return new ChangeList<>(elements);
	}

	public ChangeList<T> deepClone() {
		return XCloneContext.inContext(() -> {
			ChangeList<T> copy = new ChangeList<>();
			for (T element : this) {
				copy.add(XCloneContext.cInstance.clone(element));
			}
			return copy;
		});
	}
}
