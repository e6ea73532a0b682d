package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;

import java.text.NumberFormat;
import java.text.ParseException;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.widgets.DoubleTextField: only what the plug-ins call. */
public class DoubleTextField extends TextField<Double> {

	private final NumberFormat numberFormat = NumberFormat.getNumberInstance();

	public DoubleTextField(double value, AbstractInspectorAction<Double> action, int fractionDigits, boolean allowEmpty) {
		super(action, false);
		numberFormat.setMaximumFractionDigits(fractionDigits);
		numberFormat.setGroupingUsed(false);
		setText(format(value));
	}

	@Override
	protected Double parse(String text) {
		try {
			return text.trim().isEmpty() ? null : numberFormat.parse(text.trim()).doubleValue();
		} catch (ParseException e) {
			return null;
		}
	}

	@Override
	protected String format(Double value) {
		return value == null ? "" : numberFormat.format(value);
	}
}
