package com.subx.general.ui.api.actions.swing;

import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.UpdatablePanel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.Icon;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.actions.swing.AbstractInspectorAction: only what the plug-ins call. */
public abstract class AbstractInspectorAction<T> extends AbstractSubxAction {

	protected AbstractInspectorAction() {
	}

	protected AbstractInspectorAction(String name) {
		super(name);
	}

	protected AbstractInspectorAction(String name, Icon icon) {
		super(name, icon);
	}

	public abstract T getValue();

	public abstract void setValue(T value);

	/** The values a widget offers, or null when it offers no choice. */
	public Collection<? extends T> getOptions() {
		return null;
	}

	/** Takes the value of a widget that the user changed. */
	protected void widgetChanged(IWidget<T> widget) {
		setValue(widget.getValue());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void actionPerformed(ActionEvent e) {
		widgetChanged(e.getSource() instanceof IWidget ? (IWidget<T>) e.getSource() : () -> null);
		if (e.getSource() instanceof Component)
			UpdatablePanel.updateEnclosing((Component) e.getSource());
	}
}
