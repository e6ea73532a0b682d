package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IUpdatable;
import com.subx.general.ui.api.widgets.IWidget;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.widgets.SingleListWidget: only what the plug-ins call. */
public class SingleListWidget<T> extends JList<T> implements IWidget<T>, IUpdatable {

	private final AbstractInspectorAction<T> action;
	private AbstractInspectorAction<T> doubleClickAction;
	private boolean updating;

	/** The flag of the maker's list widget has no effect in the stand-in. */
	public SingleListWidget(AbstractInspectorAction<T> action, boolean flag, Function<T, String> converter) {
		this.action = action;
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setCellRenderer(new DefaultListCellRenderer() {
			@SuppressWarnings("unchecked")
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, value == null ? "" : converter.apply((T) value), index, isSelected, cellHasFocus);
			}
		});
		addListSelectionListener(e -> {
			if (!updating && !e.getValueIsAdjusting())
				action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && doubleClickAction != null && getSelectedValue() != null)
					doubleClickAction.actionPerformed(new ActionEvent(SingleListWidget.this, ActionEvent.ACTION_PERFORMED, null));
			}
		});
	}

	public void setDoubleClickAction(AbstractInspectorAction<T> doubleClickAction) {
		this.doubleClickAction = doubleClickAction;
	}

	@Override
	public T getValue() {
		return getSelectedValue();
	}

	@Override
	public void update() {
		action.update();
		updating = true;
		try {
			Collection<? extends T> options = action.getOptions();
			if (options != null) {
				List<T> items = new ArrayList<>();
				for (int i = 0; i < getModel().getSize(); i++)
					items.add(getModel().getElementAt(i));
				if (!items.equals(new ArrayList<>(options)))
					setListData(new Vector<>(options));
			}
			T value = action.getValue();
			if (!Objects.equals(value, getSelectedValue())) {
				if (value == null)
					clearSelection();
				else
					setSelectedValue(value, true);
			}
		} finally {
			updating = false;
		}
	}
}
