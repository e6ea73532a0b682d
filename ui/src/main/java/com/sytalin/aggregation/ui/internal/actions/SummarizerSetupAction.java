/*
 * Opens a modal setup dialog for the summarizer of the single selected data item. If the user
 * confirms, the new SummarizedField is applied through the frame's perform, using a progress
 * message and an undo message. isEnabled needs four things: a single-category node range, a model
 * frame, a data item whose field can be set, and a registered setup panel for the item's current
 * summarizer. performAction checks the selection and the item again, then configureSummarizer runs
 * the dialog and returns null when nothing should change.
 */
package com.sytalin.aggregation.ui.internal.actions;

import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QDataItem;
import com.sytalin.aggregation.ui.api.IAggregatorSetupPanel;
import com.sytalin.aggregation.ui.internal.AggregatorSetupDialogContentPane;
import com.sytalin.aggregation.ui.internal.AggregatorSetupPanelRegistry;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionNodeRange;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QNode;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.api.general.QActionUtils;
import com.subx.general.core.api.ReturnState;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.ui.api.actions.AbstractContextAction;
import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.iapi.dialogs.SubxDialog;

/**
 * Action used to set the aggregation summarizer.
 */
public class SummarizerSetupAction extends AbstractContextAction
{
	/**
	 * The action itself is not wrapped in a transaction; the only change is made inside
	 * frame.perform, after the dialog closes.
	 */
	public boolean runInTransaction()
	{
		return false;
	}

	public boolean runSynchronously()
	{
		// Shows a modal dialog.
		return true;
	}
	
	public void performAction(IActionContext context, XActionEvent event)
	{
		// The selection is used without a null check, so this relies on the context holding a node
		// range, as isEnabled requires.
		QInternalProjectionNodeRange selection = context.getInterface(QInternalProjectionNodeRange.class);
		if (selection.isSingleCategorySelection())
		{
			final QDataItem item = getDataItem(selection);
			if (item != null && item.canSetField())
			{
				QModelDocumentFrame frame = QActionUtils.cInstance.getModelFrame(context);

				// set up the new summarizer.
				final SummarizedField field = configureSummarizer(frame, item.getField());
				if (field != null) // if new summarizer is successfully set up and eventually applied...
				{
					// item and field are final so the anonymous operation can capture them; the
					// change runs as one frame operation with its own undo text.
					frame.perform(Messages.getString("SummarizerSetupAction_ProgressMsg"), Messages.getString("SummarizerSetupAction.UndoMsg"), new VoidOperation()
					{
						public void execute()
						{
							item.setField(field, true);
						}
					});
				}
			}
		}
	}

	public boolean isEnabled(IActionContext context)
	{
		// Item node must have aggregation spec and the matrix must be attached to a frame.
		QInternalProjectionNodeRange selection = context.getInterface(QInternalProjectionNodeRange.class);
		if (selection != null && selection.isSingleCategorySelection() && QActionUtils.cInstance.getModelFrame(context) != null)
		{
			QDataItem item = getDataItem(selection);
			if (item != null && item.canSetField())
			{
				// Passes the current summarizer to the same registry lookup that
				// configureSummarizer uses. The action stays disabled when no panel exists,
				// because the dialog could not be built.
				IAggregatorSetupPanel setupPanel = AggregatorSetupPanelRegistry.instance().getSummarizerSetupPanel(item.getField().getSummarizer(), false);
				return setupPanel != null;
			}
		}
		return false;
	}

	protected QDataItem getDataItem(QInternalProjectionNodeRange selection)
	{
		// Only an item as the selection's start node yields a data item; any other node type gives
		// null.
		QNode targetStartNode = selection.getTargetStartNode();
		if (targetStartNode instanceof QItem)
			return QDataItem.getDataItem((QItem)targetStartNode, selection.getProjection().getMatrix());
		
		return null;
	}

	protected SummarizedField configureSummarizer(QModelDocumentFrame target,
			SummarizedField sumField)
	{
		IAggregatorSetupPanel setupPanel = AggregatorSetupPanelRegistry.instance().getSummarizerSetupPanel(sumField.getSummarizer(), false);
		if (setupPanel != null)
		{
			// The panel is seeded with the current field and summarizer, so the dialog opens
			// showing the present settings.
			setupPanel.setup(sumField.getField(), sumField.getSummarizer(), false);
			// Without a frame the dialog is created with no owner.
			SubxDialog dialog = SubxDialog.createDialog(target != null ? target.getFrame() : null, Messages.getString("SummarizerSetupAction_Title"), true); //$NON-NLS-1$
			dialog.setContentPane(new AggregatorSetupDialogContentPane(dialog, setupPanel));
			dialog.pack();
			dialog.centerToOwner();
			dialog.setVisible(true);
			// Only OK produces a result; the dialog's value is cast to ISummarizer and paired with
			// the original field.
			if (dialog.getDialogState().result == ReturnState.State.OK)
				return new SummarizedField(sumField.getField(), (ISummarizer)dialog.getDialogState().value);
		}
		return null;
	}
}
