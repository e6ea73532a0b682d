package com.subx.general.core.api.change;

import java.util.function.Consumer;

/** Stand-in for the host's or the maker's com.subx.general.core.api.change.ValueChange: only what the plug-ins call. */
public class ValueChange extends Change {

	private final Runnable redo;
	private final Runnable undo;

	public <T> ValueChange(T oldValue, T newValue, Consumer<T> setter) {
		redo = () -> setter.accept(newValue);
		undo = () -> setter.accept(oldValue);
	}

	public static <T> void post(T oldValue, T newValue, Consumer<T> setter) {
		new ValueChange(oldValue, newValue, setter).post();
	}

	@Override
	public void redo() {
		redo.run();
	}

	@Override
	public void undo() {
		undo.run();
	}
}
