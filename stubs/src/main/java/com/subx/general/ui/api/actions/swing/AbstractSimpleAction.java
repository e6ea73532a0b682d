package com.subx.general.ui.api.actions.swing;

import com.subx.general.ui.api.widgets.UpdatablePanel;

import java.awt.Component;
import java.awt.event.ActionEvent;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.actions.swing.AbstractSimpleAction: only what the plug-ins call. */
public abstract class AbstractSimpleAction extends AbstractSubxAction {

	protected AbstractSimpleAction(String name) {
		super(name);
	}

	protected abstract void perform();

	protected boolean getIsEnabled() {
		return true;
	}

	@Override
	public void update() {
		setEnabled(getIsEnabled());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		perform();
		if (e.getSource() instanceof Component)
			UpdatablePanel.updateEnclosing((Component) e.getSource());
	}
}
