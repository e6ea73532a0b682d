package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.widgets.IntegerTextField: only what the plug-ins call. */
public class IntegerTextField extends TextField<Integer> {

	private final int maximum;
	private final int minimum;

	public IntegerTextField(int maximum, AbstractInspectorAction<Integer> action, int minimum, boolean allowEmpty) {
		super(action, false);
		this.maximum = maximum;
		this.minimum = minimum;
	}

	@Override
	protected Integer parse(String text) {
		try {
			return text.trim().isEmpty() ? null : Math.max(minimum, Math.min(maximum, Integer.parseInt(text.trim())));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
