package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.swing.AbstractSimpleUpdater;
import com.subx.general.ui.api.widgets.IUpdatable;

import javax.swing.JLabel;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.widgets.Label: only what the plug-ins call. */
public class Label extends JLabel implements IUpdatable {

	private final AbstractSimpleUpdater<String> updater;

	public Label(String text, AbstractSimpleUpdater<String> updater) {
		super(text);
		this.updater = updater;
	}

	@Override
	public void update() {
		setText(updater.getValue());
	}
}
