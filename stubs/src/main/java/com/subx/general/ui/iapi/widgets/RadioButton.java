package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IUpdatable;
import com.subx.general.ui.api.widgets.IWidget;

import javax.swing.JRadioButton;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.widgets.RadioButton: only what the plug-ins call. */
public class RadioButton extends JRadioButton implements IWidget<Boolean>, IUpdatable {

	private final AbstractInspectorAction<Boolean> action;

	public RadioButton(AbstractInspectorAction<Boolean> action) {
		super(action);
		this.action = action;
	}

	@Override
	public Boolean getValue() {
		return isSelected();
	}

	@Override
	public void update() {
		action.update();
		setSelected(Boolean.TRUE.equals(action.getValue()));
	}
}
