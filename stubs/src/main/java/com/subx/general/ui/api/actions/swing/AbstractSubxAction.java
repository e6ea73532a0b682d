package com.subx.general.ui.api.actions.swing;

import com.subx.general.ui.api.widgets.IUpdatable;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.actions.swing.AbstractSubxAction: only what the plug-ins call. */
public abstract class AbstractSubxAction extends AbstractAction implements IUpdatable {

	protected AbstractSubxAction() {
	}

	protected AbstractSubxAction(String name) {
		super(name);
	}

	protected AbstractSubxAction(String name, Icon icon) {
		super(name, icon);
	}

	@Override
	public void update() {
	}
}
