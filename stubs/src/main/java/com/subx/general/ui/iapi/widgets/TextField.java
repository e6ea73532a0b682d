package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IUpdatable;
import com.subx.general.ui.api.widgets.IWidget;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Objects;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.widgets.TextField: only what the plug-ins call. */
public class TextField<T> extends JTextField implements IWidget<T>, IUpdatable {

	protected final AbstractInspectorAction<T> action;
	private boolean updating;
	private String promptText;

	/** A live field passes every keystroke to the action; otherwise the value is committed on enter or focus loss. */
	public TextField(AbstractInspectorAction<T> action, boolean live) {
		this.action = action;
		if (live) {
			getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					commit();
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					commit();
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
				}
			});
		} else {
			addActionListener(e -> commit());
			addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					commit();
				}
			});
		}
	}

	public TextField(AbstractInspectorAction<T> action, int columns, boolean live) {
		this(action, live);
		setColumns(columns);
	}

	protected void commit() {
		if (!updating)
			action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
	}

	@SuppressWarnings("unchecked")
	protected T parse(String text) {
		return (T) text;
	}

	protected String format(T value) {
		return value == null ? "" : value.toString();
	}

	@Override
	public T getValue() {
		return parse(getText());
	}

	public void setPromptText(String promptText) {
		this.promptText = promptText;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (promptText != null && getText().isEmpty() && !isFocusOwner()) {
			g.setColor(UIManager.getColor("textInactiveText"));
			g.drawString(promptText, getInsets().left, getBaseline(getWidth(), getHeight()));
		}
	}

	@Override
	public void update() {
		action.update();
		T value = action.getValue();
		if (!Objects.equals(value, getValue())) {
			updating = true;
			try {
				setText(format(value));
			} finally {
				updating = false;
			}
		}
		setEnabled(action.isEnabled());
	}
}
