package com.subx.general.ui.iapi.dialogs;

import com.subx.general.core.api.ReturnState;
import com.subx.general.ui.api.actions.swing.AbstractSimpleAction;
import com.subx.general.ui.api.actions.swing.AbstractSubxAction;
import com.subx.general.ui.api.actions.swing.SimpleAction;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.widgets.MigButtonPanel;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

import javax.swing.UIManager;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.dialogs.DialogContentPane: only what the plug-ins call. */
public class DialogContentPane extends UpdatablePanel {

	protected SubxDialog dialog;

	public DialogContentPane() {
		super(new BorderLayout());
	}

	public DialogContentPane(SubxDialog dialog) {
		this();
		this.dialog = dialog;
	}

	public DialogContentPane(SubxDialog dialog, LayoutManager layout) {
		super(layout);
		this.dialog = dialog;
	}

	public void setDialog(SubxDialog dialog) {
		this.dialog = dialog;
	}

	public AbstractSubxAction createOKAction() {
		return new AbstractSimpleAction(UIManager.getString("OptionPane.okButtonText")) {
			@Override
			protected boolean getIsEnabled() {
				return canPerformOKAction();
			}

			@Override
			protected void perform() {
				performOKAction();
			}
		};
	}

	public AbstractSubxAction createCancelAction() {
		return new SimpleAction(UIManager.getString("OptionPane.cancelButtonText"), this::performCancelAction);
	}

	public boolean canPerformOKAction() {
		return true;
	}

	public void performOKAction() {
		close(ReturnState.State.OK);
	}

	public void performCancelAction() {
		close(ReturnState.State.Cancel);
	}

	private void close(ReturnState.State result) {
		dialog.getDialogState().result = result;
		dialog.setVisible(false);
		dialog.dispose();
	}

	public MigButtonPanel createButtonPanel() {
		return createButtonPanel(new AbstractSubxAction[] { createOKAction(), createCancelAction() }, "ok, cancel");
	}

	public MigButtonPanel createButtonPanel(AbstractSubxAction[] actions, String tags) {
		return new MigButtonPanel.HorizontalButtonPanel(actions, 0, false, tags);
	}

	public MigButtonPanel createOKCancelButtons() {
		return createButtonPanel();
	}
}
