package com.subx.general.ui.iapi.actions;

import com.subx.general.ui.api.widgets.IWidget;

import java.util.Collection;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.actions.ValueAction: only what the plug-ins call. */
public class ValueAction<T> extends AbstractWidgetAction<T> {

	private final Supplier<T> getter;
	private final Consumer<T> setter;
	private Supplier<? extends Collection<? extends T>> optionsGetter;
	private BooleanSupplier enabler;

	public ValueAction(Supplier<T> getter, Consumer<T> setter) {
		this.getter = getter;
		this.setter = setter;
	}

	public ValueAction(Supplier<T> getter, Consumer<T> setter, Supplier<? extends Collection<? extends T>> optionsGetter) {
		this(getter, setter);
		this.optionsGetter = optionsGetter;
	}

	public ValueAction(String name, Supplier<T> getter, Consumer<T> setter) {
		super(name);
		this.getter = getter;
		this.setter = setter;
	}

	public ValueAction<T> setOptionsGetter(Supplier<? extends Collection<? extends T>> optionsGetter) {
		this.optionsGetter = optionsGetter;
		return this;
	}

	public ValueAction<T> setEnabler(BooleanSupplier enabler) {
		this.enabler = enabler;
		return this;
	}

	@Override
	protected void performAction(IWidget<T> widget) {
		setter.accept(widget.getValue());
	}

	@Override
	protected void updateAction() {
		super.updateAction();
		setCurrentValue(getter.get());
		if (optionsGetter != null)
			setCurrentOptions(optionsGetter.get());
		if (enabler != null)
			setEnabled(enabler.getAsBoolean());
	}
}
