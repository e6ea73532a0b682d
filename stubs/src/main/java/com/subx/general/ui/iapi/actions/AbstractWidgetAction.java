package com.subx.general.ui.iapi.actions;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.UpdatablePanel;

import java.util.Collection;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.actions.AbstractWidgetAction: only what the plug-ins call. */
public abstract class AbstractWidgetAction<T> extends AbstractInspectorAction<T> {

	private T currentValue;
	private Collection<? extends T> currentOptions;

	protected AbstractWidgetAction() {
		init();
	}

	protected AbstractWidgetAction(String name) {
		super(name);
		init();
	}

	/** The action is refreshed whenever the owner panel updates. */
	protected AbstractWidgetAction(UpdatablePanel owner) {
		owner.addUpdatable(this);
		init();
	}

	protected void init() {
	}

	protected abstract void performAction(IWidget<T> widget);

	protected void updateAction() {
	}

	@Override
	public void update() {
		updateAction();
	}

	@Override
	protected void widgetChanged(IWidget<T> widget) {
		currentValue = widget.getValue();
		performAction(widget);
	}

	@Override
	public T getValue() {
		return currentValue;
	}

	@Override
	public void setValue(T value) {
		currentValue = value;
	}

	public void setCurrentValue(T value) {
		currentValue = value;
	}

	public void setCurrentOptions(Collection<? extends T> options) {
		currentOptions = options;
	}

	public Collection<? extends T> getCurrentOptions() {
		return currentOptions;
	}

	@Override
	public Collection<? extends T> getOptions() {
		return getCurrentOptions();
	}

	public void setToolTipText(String text) {
		putValue(SHORT_DESCRIPTION, text);
	}
}
