package com.subx.general.ui.api.actions.swing;

import java.util.function.BooleanSupplier;

import javax.swing.Icon;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.actions.swing.VoidInspectorAction: only what the plug-ins call. */
public class VoidInspectorAction extends AbstractInspectorAction<Void> {

	private final Runnable action;
	private final BooleanSupplier enabler;

	public VoidInspectorAction(Icon icon, Runnable action) {
		this(icon, action, () -> true);
	}

	public VoidInspectorAction(Icon icon, Runnable action, BooleanSupplier enabler) {
		super(null, icon);
		this.action = action;
		this.enabler = enabler;
	}

	@Override
	public Void getValue() {
		return null;
	}

	@Override
	public void setValue(Void value) {
		action.run();
	}

	@Override
	public void update() {
		setEnabled(enabler.getAsBoolean());
	}
}
