package com.subx.general.ui.api.actions.swing;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.actions.swing.InspectorValueAction: only what the plug-ins call. */
public class InspectorValueAction<T> extends AbstractInspectorAction<T> {

	private final Supplier<T> getter;
	private final Consumer<T> setter;

	public InspectorValueAction(Supplier<T> getter, Consumer<T> setter) {
		this.getter = getter;
		this.setter = setter;
	}

	public InspectorValueAction(String name, Supplier<T> getter, Consumer<T> setter) {
		super(name);
		this.getter = getter;
		this.setter = setter;
	}

	@Override
	public T getValue() {
		return getter.get();
	}

	@Override
	public void setValue(T value) {
		setter.accept(value);
	}
}
