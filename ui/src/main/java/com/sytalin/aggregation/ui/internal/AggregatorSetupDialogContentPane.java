/*
 * Hosts an aggregator setup panel above OK and Cancel buttons and reports the outcome through the
 * dialog's state. OK is enabled only while the panel reports a valid setup. On OK, the state
 * records OK or Cancel from that same check, together with the aggregator the panel builds, and
 * then the dialog is hidden and disposed.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.ui.api.IAggregatorSetupPanel;
import com.subx.general.core.api.ReturnState;
import com.subx.general.ui.api.actions.swing.AbstractSubxAction;
import com.subx.general.ui.api.widgets.DialogState;
import com.subx.general.ui.iapi.dialogs.DialogContentPane;
import com.subx.general.ui.iapi.dialogs.SubxDialog;
import com.subx.general.ui.iapi.widgets.MigButtonPanel;

import javax.swing.JComponent;

import net.miginfocom.swing.MigLayout;

public class AggregatorSetupDialogContentPane extends DialogContentPane
{
	IAggregatorSetupPanel setupPanel;

	public AggregatorSetupDialogContentPane(SubxDialog dialog, IAggregatorSetupPanel setup)
	{
		super(dialog, new MigLayout("insets dialog, gapy 6")); //$NON-NLS-1$
		// A fresh state with no value is installed first so that performOKAction has an object to
		// write result and value into.
		dialog.setDialogState(new DialogState(null));
		setupPanel = setup;
		JComponent c = setup.getComponent();
		add(c, "push, grow, wrap");
		add(new MigButtonPanel.HorizontalButtonPanel(new AbstractSubxAction[]{createOKAction(), createCancelAction()}, 0, false, "ok, cancel"), "alignx right, aligny bottom, spanx, pushx, growx, pushy 1, gaptop 10");
	}

	@Override
	public void performOKAction()
	{
		dialog.getDialogState().result = setupPanel.isValidSetup() ? ReturnState.State.OK : ReturnState.State.Cancel;
		dialog.getDialogState().value = setupPanel.getAggregator();
		dialog.setVisible(false);
		dialog.dispose();
	}

	@Override
	public boolean canPerformOKAction()
	{
		return setupPanel.isValidSetup();
	}
}
