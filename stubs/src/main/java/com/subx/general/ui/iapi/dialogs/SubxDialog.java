package com.subx.general.ui.iapi.dialogs;

import com.subx.general.ui.api.widgets.DialogState;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.dialogs.SubxDialog: only what the plug-ins call. */
public class SubxDialog extends JDialog {

	private DialogState dialogState = new DialogState(null);

	public SubxDialog(Window owner, String title, boolean modal) {
		super(owner, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	public static SubxDialog createDialog(Component parent, String title, boolean modal) {
		Window owner = parent == null || parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		return new SubxDialog(owner, title, modal);
	}

	public DialogState getDialogState() {
		return dialogState;
	}

	public void setDialogState(DialogState dialogState) {
		this.dialogState = dialogState;
	}

	public void centerToOwner() {
		setLocationRelativeTo(getOwner());
	}
}
