package com.subx.general.ui.iapi.swing;

import com.subx.general.ui.api.actions.swing.AbstractSimpleUpdater;
import com.subx.general.ui.api.widgets.IUpdatable;

import java.awt.Color;

import javax.swing.JLabel;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.swing.ErrorIndicator: only what the plug-ins call. */
public class ErrorIndicator extends JLabel implements IUpdatable {

	private final AbstractSimpleUpdater<String> updater;

	public ErrorIndicator(AbstractSimpleUpdater<String> updater) {
		this.updater = updater;
		setForeground(Color.RED);
	}

	@Override
	public void update() {
		String error = updater.getValue();
		setText(error == null ? "" : "!");
		setToolTipText(error);
	}
}
