/*
 * Decides whether a secondary field should be added for a given matrix, field and category, and
 * asks the user when no remembered answer exists. shouldAddSecondaryField first reads a
 * three-state preference: a stored true or false is returned at once. A null preference opens a
 * dialog built by the inner PromptPanel. The Yes and No handlers set the panel's answer and write
 * the preference before closing. Cancel reaches the caller as an OperationCanceledException rather
 * than a boolean, so callers must be ready to abort.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.XDataNavPreferences;
import com.sytalin.aggregation.core.api.matrix.QDataImportCategory;
import com.sytalin.aggregation.core.iapi.matrix.IQuantizedFieldRendezvousHandler;
import com.sytalin.aggregation.core.internal.matrix.AggregationMatrix;
import com.sytalin.engine.api.QCategory;
import com.sytalin.ui.internal.Application;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.ReturnState;
import com.subx.general.ui.api.actions.swing.AbstractSubxAction;
import com.subx.general.ui.api.actions.swing.SimpleAction;
import com.subx.general.ui.iapi.UIUtilities;
import com.subx.general.ui.iapi.dialogs.DialogContentPane;
import com.subx.general.ui.iapi.dialogs.SubxDialog;
import com.subx.general.ui.iapi.widgets.Images;
import com.subx.general.ui.iapi.widgets.MigButtonPanel;

import java.awt.BorderLayout;
import java.text.MessageFormat;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class QuantizedFieldRendezvousHelper implements IQuantizedFieldRendezvousHandler {
	
	public boolean shouldAddSecondaryField (AggregationMatrix aMatrix, IAggregationField fld, QCategory category) {
		// A non-null value is a remembered answer. Null means the user has to be asked.
		Boolean should = XDataNavPreferences.getPreferences().getAutoRendezvousOnFields();
		if (should != null) // user has remembered their answer so just return it
			return should;
		
		// need to ask the user
		JFrame frame = Application.instance().getActiveDocument();
		SubxDialog dialog = SubxDialog.createDialog(frame, Messages.getString("QuantizedFieldRendezvousHelper.DialogTitle"), true);  //$NON-NLS-1$
		PromptPanel panel = new PromptPanel(dialog, fld, category, aMatrix);
		dialog.setContentPane(panel);
		dialog.pack();
		dialog.centerToOwner();
		dialog.setVisible(true);
		// If the dialog closes with any result other than Cancel, panel.answer is returned, and it
		// stays false unless Yes was pressed.
		if (dialog.getDialogState().result == ReturnState.State.Cancel)
			throw new OperationCanceledException();
		return panel.answer;
	}
	
	private class PromptPanel extends DialogContentPane {
		
		/**
		 * Set only by the Yes and No handlers; otherwise it keeps its default of false.
		 */
		boolean answer;

		/**
		 * When checked, the chosen answer is saved as the preference, so later calls skip the
		 * dialog.
		 */
		private JCheckBox rememberBox;
		
		PromptPanel (SubxDialog dialog, IAggregationField fld, QCategory category, AggregationMatrix aMatrix) {
			this.dialog = dialog;
			// The row constraints leave no gap between the prompt row and the row below it.
			JPanel contents = new JPanel (new MigLayout ("insets dialog, gapy 6", "", "[]0[][]"));  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
			String fieldName = fld.getLabel();
			// The category's data source is reached through its QDataImportCategory interface,
			// while the other name comes from the matrix's own data source. The field label and
			// these two names fill the prompt's placeholders in that order.
			String sourceName = category.getInterface(QDataImportCategory.class).getDataSource().getLabel();
			String newSourceName = aMatrix.getDataSource().getLabel();
			String prompt = MessageFormat.format (Messages.getString("QuantizedFieldRendezvousHelper.ExplanationLine1"), fieldName, sourceName, newSourceName);  //$NON-NLS-1$
			String question = Messages.getString("QuantizedFieldRendezvousHelper.ExplanationLine2");  //$NON-NLS-1$
			
			JTextArea promptTextArea = UIUtilities.createNonInteractiveTextArea(prompt);
			// An initial size gives the text area a width to wrap the prompt against before
			// layout.
			promptTextArea.setSize (400, 300);
			contents.add(promptTextArea, "wmin 350, growy, gapbottom 0, gaptop 0");  //$NON-NLS-1$
			
			JLabel questionTextArea = new JLabel(question);
			Images sInstance = new Images();
			JLabel yesExplanationWidget = new JLabel();
			yesExplanationWidget.setIcon(sInstance.getIcon("MouseOverHelpIcon.png")); //$NON-NLS-1$
			// A single help icon's tooltip carries both the Yes and the No explanations, on two
			// lines of HTML.
			String explanation = MessageFormat.format("<html>{0}<br>{1}</html>",  //$NON-NLS-1$
					Messages.getString("QuantizedFieldRendezvousHelper.YesToolTip"),  //$NON-NLS-1$
					Messages.getString("QuantizedFieldRendezvousHelper.NoToolTip")); //$NON-NLS-1$
			yesExplanationWidget.setToolTipText(explanation);
			// The wrap after the icon ends the first row, so the question and the checkbox sit on
			// the rows below.
			contents.add(yesExplanationWidget, "wrap, gapright 10, gapleft 5, pushy, aligny top, gaptop 3");  //$NON-NLS-1$
			contents.add(questionTextArea, "wmin 175, split, wrap, gaptop 5");  //$NON-NLS-1$
			
			
			rememberBox = new JCheckBox(Messages.getString("QuantizedFieldRendezvousHelper.RememberLabel")); //$NON-NLS-1$
			rememberBox.setToolTipText(Messages.getString("QuantizedFieldRendezvousHelper.RememberTip"));  //$NON-NLS-1$
			contents.add(rememberBox);
			add(contents, BorderLayout.CENTER);
			SimpleAction yesAction = new SimpleAction(Messages.getString("QuantizedFieldRendezvousHelper.Yes"), this::performYesAction); //$NON-NLS-1$
			SimpleAction noAction = new SimpleAction(Messages.getString("QuantizedFieldRendezvousHelper.No"), this::performNoAction); //$NON-NLS-1$
			// Cancel goes to the inherited handler, so answer and the preference are not touched
			// on that path.
			SimpleAction cancelAction = new SimpleAction(Messages.getString("QuantizedFieldRendezvousHelper.Cancel"), this::performCancelAction); //$NON-NLS-1$
			AbstractSubxAction[] buttons = {yesAction, noAction, cancelAction};
			// The tag string lays the buttons out in the order yes, no, cancel.
			MigButtonPanel buttonPanel = createButtonPanel(buttons, "yes,no,cancel");  //$NON-NLS-1$
			buttonPanel.setSize(100, 100);
			add(buttonPanel, BorderLayout.SOUTH);
		}
		
		
		
		public void performYesAction() {
			answer = true;
			updatePreference();
			// answer is set before the OK handling closes the dialog, so shouldAddSecondaryField
			// can read it once setVisible returns.
			super.performOKAction();
		}
		
		public void performNoAction() {
			answer = false;
			updatePreference();
			super.performOKAction();
		}
		
		/**
		 * Runs on every Yes or No. It stores the answer when the box is checked and null
		 * otherwise, so the next call asks again.
		 */
		private void updatePreference() {
			Boolean value = null;
			if (rememberBox.isSelected())
				value = answer;
			XDataNavPreferences preferences = XDataNavPreferences.getPreferences();
			preferences.setAutoRendezvousOnFields(value);
			// Committed immediately, before performOKAction closes the dialog.
			preferences.commit();
		}
		
	}

}
