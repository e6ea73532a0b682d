package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IUpdatable;
import com.subx.general.ui.api.widgets.IWidget;

import java.awt.event.ActionEvent;
import java.util.Objects;

import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.widgets.RichTextArea: only what the plug-ins call. */
public class RichTextArea extends JTextPane implements IWidget<String>, IUpdatable {

	private final AbstractInspectorAction<String> action;
	private boolean updating;

	public RichTextArea(AbstractInspectorAction<String> action, boolean editable) {
		this.action = action;
		setEditable(editable);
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
	}

	private void commit() {
		if (!updating)
			action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
	}

	@Override
	public String getValue() {
		return getText();
	}

	@Override
	public void update() {
		action.update();
		String value = action.getValue();
		if (value != null && !Objects.equals(value, getText())) {
			updating = true;
			try {
				setText(value);
			} finally {
				updating = false;
			}
		}
	}
}
