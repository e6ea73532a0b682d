package com.subx.general.ui.api.actions;

import com.subx.general.ui.api.actions.context.IActionContext;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.actions.AbstractContextInspectorAction: only what the plug-ins call. */
public abstract class AbstractContextInspectorAction<T> extends AbstractContextAction {

	public abstract T getValue(IActionContext context);

	public abstract void setValue(IActionContext context, T value);

	/** Performing a boolean inspector action toggles its value. */
	@SuppressWarnings("unchecked")
	@Override
	public void performAction(IActionContext context, XActionEvent event) {
		T value = getValue(context);
		if (value instanceof Boolean)
			setValue(context, (T) Boolean.valueOf(!(Boolean) value));
	}
}
