package com.subx.general.ui.api.actions.swing;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.actions.swing.SimpleAction: only what the plug-ins call. */
public class SimpleAction extends AbstractSimpleAction {

	private final Runnable action;

	public SimpleAction(String name, Runnable action) {
		super(name);
		this.action = action;
	}

	@Override
	protected void perform() {
		action.run();
	}
}
