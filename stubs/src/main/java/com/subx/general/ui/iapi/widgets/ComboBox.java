package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IUpdatable;
import com.subx.general.ui.api.widgets.IWidget;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.widgets.ComboBox: only what the plug-ins call. */
public class ComboBox<T> extends JComboBox<T> implements IWidget<T>, IUpdatable {

	private final AbstractInspectorAction<T> action;
	private Function<T, String> labelProvider;
	private boolean updating;

	/** The flags of the maker's combo box (layout and null handling options) have no effect in the stand-in. */
	public ComboBox(AbstractInspectorAction<T> action, boolean... flags) {
		this.action = action;
		setRenderer(new DefaultListCellRenderer() {
			@SuppressWarnings("unchecked")
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, getValueString((T) value), index, isSelected, cellHasFocus);
			}
		});
		addActionListener(e -> {
			if (!updating)
				action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
		});
	}

	public ComboBox<T> setLabelProvider(Function<T, String> labelProvider) {
		this.labelProvider = labelProvider;
		return this;
	}

	protected String getValueString(T value) {
		if (value == null)
			return "";
		return labelProvider != null ? labelProvider.apply(value) : value.toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getValue() {
		return (T) getSelectedItem();
	}

	@Override
	public void update() {
		action.update();
		updating = true;
		try {
			Collection<? extends T> options = action.getOptions();
			if (options != null) {
				List<T> items = new ArrayList<>();
				for (int i = 0; i < getItemCount(); i++)
					items.add(getItemAt(i));
				if (!items.equals(new ArrayList<>(options))) {
					removeAllItems();
					for (T option : options)
						addItem(option);
				}
			}
			setSelectedItem(action.getValue());
			setEnabled(action.isEnabled());
		} finally {
			updating = false;
		}
	}
}
