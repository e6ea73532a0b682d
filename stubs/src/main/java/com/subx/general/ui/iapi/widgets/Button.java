package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IUpdatable;
import com.subx.general.ui.api.widgets.IWidget;

import javax.swing.JButton;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.widgets.Button: only what the plug-ins call. */
public class Button extends JButton implements IWidget<Void>, IUpdatable {

	private final AbstractInspectorAction<Void> action;

	public Button(AbstractInspectorAction<Void> action) {
		super(action);
		this.action = action;
	}

	@Override
	public Void getValue() {
		return null;
	}

	@Override
	public void update() {
		action.update();
	}
}
