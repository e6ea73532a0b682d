/*
 * Toggles a summarized field on one item of an aggregation matrix's data item category. If the
 * item has no data item yet, it prompts for one of the source table's available fields and assigns
 * it with that field's default summarizer; otherwise it clears the existing field. update decides
 * enablement and switches the name and tooltip between assign and clear, using the same QDataItem
 * lookup as performAction. Both paths apply the model change through AsyncUtilities.runInOperation
 * under a named undo label, and the field prompt is a modal dialog shown before that operation
 * starts.
 */
package com.sytalin.aggregation.ui.internal.actions;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataItem;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.core.iapi.view.spreadsheet.QInternalAxisNode;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjectionNodeRange;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QNode;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.api.general.QActionUtils;
import com.sytalin.ui.iapi.actions.ActionUtilities;
import com.subx.general.core.api.ReturnState;
import com.subx.general.ui.api.actions.AbstractContextAction;
import com.subx.general.ui.api.actions.XAction;
import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.VoidAsyncTask;
import com.subx.general.ui.api.widgets.DialogState;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.dialogs.DialogContentPane;
import com.subx.general.ui.iapi.dialogs.SubxDialog;
import com.subx.general.ui.iapi.widgets.ComboBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AssignSummarizedFieldAction extends AbstractContextAction
{
	/**
	 * Rechecks the data source, the item type and the modify permission before acting; any failed
	 * check simply returns without a message.
	 */
	public void performAction ( IActionContext context, XActionEvent event )
	{
		// find target node of context
		QInternalFullProjectionNodeRange range = getTarget(context);
		if( range != null )
		{
			QAggregationMatrix matrix = getAggregationMatrix(range);
			QInternalAxisNode<? extends QNode> target = range.getTarget();
			// The instanceof test guards the QItem cast just below, so a selected group or other
			// node type falls through and does nothing.
			if( matrix != null && matrix.getDataSource() != null 
				&& ( target.getNode() instanceof QItem ) && matrix.canModifyAggregation() )
			{
				QItem item = (QItem)target.getNode();
				// A null data item means no field is summarized for this item yet, which selects
				// the assign branch; a non-null one selects clear.
				QDataItem dataItem = QDataItem.getDataItem(item,matrix);
				QModelDocumentFrame frame = QActionUtils.cInstance.getModelFrame(context);
				Component component = QActionUtils.cInstance.getComponent(context);
				if( dataItem == null )
				{
					// Read outside the task so the lambda below captures it as an effectively
					// final local, together with item and field.
					QDataItemCategory itemCat = matrix.getDataItemCategory();
					
					// field not assigned so select and assign one...list all fields in origin table
					List<IAggregationField> fields = new ArrayList<>(matrix.getDataSource().getTable().getAvailableFields());
					if( fields.isEmpty() )
						return;
					
					// select field
					IAggregationField field = selectField(ActionUtilities.getModelFrame(context),fields,null);
					if( field != null )
					{
						// assign field
						AsyncUtilities.runInOperation(component,Messages.getString("AssignSummarizedFieldAction.AssignFieldUndoName"),frame,//$NON-NLS-1$
							VoidAsyncTask.create(() ->
							{
								// Wraps the chosen field with a fresh summarizer from its default
								// factory; the change runs inside the named operation, so it is
								// recorded under the assign undo name.
								itemCat.setSummarizedField(item,new SummarizedField(field,field.getDefaultSummarizer().create()));
							} ));
					}
				}
				else
				{
					AsyncUtilities.runInOperation(component,Messages.getString("AssignSummarizedFieldAction.ClearFieldUndoName"),frame,//$NON-NLS-1$
						VoidAsyncTask.create(() -> 
						{
							// Clears the item's field inside its own named operation, so the
							// removal is recorded under the clear undo name.
							dataItem.setField(null,true);
						} ));
				}
			}
		}
	}

	/**
	 * Model changes are wrapped by runInOperation inside performAction, and this returns false so
	 * the action is not wrapped in a transaction as well.
	 */
	@Override
	public boolean runInTransaction() 
	{
		return false;
	}

	/**
	 * performAction opens a modal dialog and waits for it to close, and this flags the action to
	 * run synchronously.
	 */
	@Override
	public boolean runSynchronously() 
	{
		return true;
	}
	
	/**
	 * Returns the panel's value only when the dialog state reports OK; any other result, such as a
	 * cancel, gives null.
	 */
	private IAggregationField selectField ( QModelDocumentFrame modelFrame, 
			List<IAggregationField> fields, IAggregationField initial )
	{	
		// prompt for field
		SubxDialog dialog = SubxDialog.createDialog(modelFrame.getFrame(), Messages.getString("AssignSecondaryQuantizedFieldAction.SelectFieldTitle"), true); //$NON-NLS-1$
				
		// get ReturnState
		DialogState dialogState = dialog.getDialogState();
		
		// add window content pane
		ListPanel comp = new ListPanel(fields,initial);
		dialog.getContentPane().add(comp,BorderLayout.CENTER);
		comp.setDialog(dialog);
		dialog.pack();
		dialog.centerToOwner();
		
		// display dialog and wait for result
		dialog.setVisible(true);
				
		// result
		return (dialogState.result == ReturnState.State.OK ? comp.value : null);	
	}
	
	/**
	 * Content pane with a single combo box over the given fields; the combo reads and writes value
	 * through a ValueAction, and selectField returns that value on OK.
	 */
	@SuppressWarnings("serial")
	private static class ListPanel extends DialogContentPane
	{
		/**
		 * Current choice, starting at the initial value; stays null until a selection is made when
		 * no initial value is given.
		 */
		IAggregationField value;
		
		ListPanel ( List<IAggregationField> fields, IAggregationField initial )
		{
			value = initial;
			
			JPanel innerPanel = new JPanel(new MigLayout("insets dialog, gapy 6")); //$NON-NLS-1$
			
			// The getter and setter lambdas bind the combo directly to value, and the options
			// getter always supplies the same fixed field list.
			ValueAction<IAggregationField> action = new ValueAction<>(() -> value,v -> value = v )
				.setOptionsGetter(()->fields);
			ComboBox<IAggregationField> listWidget = new ComboBox<>(action,false);
			// Each entry is shown by its field label.
			listWidget.setLabelProvider(( IAggregationField field ) ->
			{
				return field.getLabel();
			});
			
			JLabel label = new JLabel(Messages.getString("AssignSecondaryQuantizedFieldAction.Instructions")); //$NON-NLS-1$
			label.setFont(label.getFont().deriveFont(12f));
			innerPanel.add(label,"wrap"); //$NON-NLS-1$
			innerPanel.add(listWidget,"growx, pushx, wrap"); //$NON-NLS-1$
						
			add(innerPanel,BorderLayout.CENTER);
			add(createButtonPanel(),BorderLayout.SOUTH);
			update();
		}
		
		/**
		 * OK is allowed only once a field is chosen; with the null initial value that
		 * performAction passes, that means after the first selection.
		 */
		@Override
		public boolean canPerformOKAction ( )
		{
			return (value != null);
		}
	}

	/**
	 * Enables only for a single selected item of the matrix's data item category, with a data
	 * source, modify permission and at least one available field. The data item is looked up only
	 * when those checks pass, so a disabled action always shows the assign name and tooltip.
	 */
	@Override
	public void update ( XAction action, IActionContext context )
	{
		boolean enabled = false;
		QDataItem dataItem = null;
		QInternalFullProjectionNodeRange range = getTarget(context);
		if( isSingleItemSelection(range) )
		{
			QAggregationMatrix matrix = getAggregationMatrix(range);
			QInternalAxisNode<? extends QNode> target = range.getTarget();
			
			// item must belong to the data item category
			QDataItemCategory cat = matrix != null ? matrix.getDataItemCategory() : null;
			// Categories are compared by identity: the item must sit in the exact category object
			// the matrix uses for data items.
			if( cat != null && matrix.getDataSource() != null && 
				( target.getNode() instanceof QItem && (cat.getCategory() == target.getNode().getCategory())) && matrix.canModifyAggregation() )
			{
				dataItem = QDataItem.getDataItem((QItem)target.getNode(),matrix);
				// The list is built here only to test whether it is empty; with no fields the
				// assign dialog would have nothing to offer.
				List<IAggregationField> fields = new ArrayList<>(matrix.getDataSource().getTable().getAvailableFields());
				enabled = !fields.isEmpty();
			}			
		}
		
		action.setEnabled(enabled);
		
		// update action
		if( dataItem == null )
		{
			action.setName(Messages.getString("AssignSummarizedFieldAction.AssignFieldAction")); //$NON-NLS-1$
			action.setTooltip(Messages.getString("AssignSummarizedFieldAction.AssignFieldTip")); //$NON-NLS-1$
		}
		else
		{
			action.setName(Messages.getString("AssignSummarizedFieldAction.ClearFieldAction")); //$NON-NLS-1$
			action.setTooltip(Messages.getString("AssignSummarizedFieldAction.ClearFieldTip")); //$NON-NLS-1$
		}
	}
	
	/**
	 * True when the range covers one category and its start and end target nodes are the same
	 * object; a range from node A to A passes, A to B fails, and a null range gives false.
	 */
	protected boolean isSingleItemSelection ( QInternalFullProjectionNodeRange range )
	{
		if( range != null && range.isSingleCategorySelection() )
			return range.getTargetStartNode() == range.getTargetEndNode();

		return false;
	}
	
	/**
	 * Null when the context does not adapt to a full projection node range; both callers check for
	 * that.
	 */
	protected QInternalFullProjectionNodeRange getTarget ( IActionContext context )
	{
		return context.getInterface(QInternalFullProjectionNodeRange.class);
	}
	
	/**
	 * Null when either the range or its projection is missing; otherwise it returns whatever
	 * QAggregationMatrix.getAggregationMatrix gives for the projection's matrix, and callers still
	 * null-check it.
	 */
	protected QAggregationMatrix getAggregationMatrix ( QInternalFullProjectionNodeRange range )
	{
		if( range != null && range.getProjection() != null )
			return QAggregationMatrix.getAggregationMatrix(range.getProjection().getMatrix());
		else
			return null;
	}
	
}
