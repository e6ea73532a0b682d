package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.UpdatablePanel;

import java.awt.event.ActionEvent;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.widgets.PanelWidget: only what the plug-ins call. */
public abstract class PanelWidget<T> extends UpdatablePanel implements IWidget<T> {

	protected final AbstractInspectorAction<T> action;
	private boolean updating;

	protected PanelWidget(AbstractInspectorAction<T> action) {
		this.action = action;
	}

	public abstract void setValue(T value);

	/** Passes the widget's value to its action. */
	protected void fireAction() {
		if (!updating)
			action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
	}

	@Override
	public void update() {
		action.update();
		updating = true;
		try {
			setValue(action.getValue());
		} finally {
			updating = false;
		}
		super.update();
	}
}
