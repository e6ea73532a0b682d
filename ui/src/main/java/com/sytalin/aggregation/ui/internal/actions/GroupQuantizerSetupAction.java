/*
 * Lets the user reconfigure the quantizer behind a selected group in a quantized category.
 * isEnabled requires a group target, a model frame, and a category that allows setting that
 * group's grouping field and that offers either a quantizer or a setup panel. performAction shows
 * the setup dialog for the group's current field. If the dialog returns a field, it is applied
 * through setGroupingField inside an asynchronous operation with a progress message.
 */
package com.sytalin.aggregation.ui.internal.actions;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.ui.api.IAggregatorSetupPanel;
import com.sytalin.aggregation.ui.internal.AggregatorSetupPanelRegistry;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionNodeRange;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QGroup;
import com.sytalin.engine.api.QNode;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.api.general.QActionUtils;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.ui.api.actions.AbstractContextAction;
import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.api.async.AsyncUtilities;

public class GroupQuantizerSetupAction extends AbstractContextAction
{

	/**
	 * Precondition: called only while isEnabled holds, since the selection and the category are
	 * dereferenced without null checks.
	 */
	public void performAction ( IActionContext context, XActionEvent event )
	{
		QInternalProjectionNodeRange selection = context.getInterface(QInternalProjectionNodeRange.class);
		QNode target = selection.getTargetStartNode();
		if( target instanceof QGroup )
		{
			QCategory cat = target.getCategory();
			final QQuantizedCategory category = cat.getInterface(QQuantizedCategory.class);
			final QGroup group = (QGroup)target;
			
			if( category.canSetGroupingField(group) )
			{
				// configure quantizer dialog, using default setup UI...
				final QModelDocumentFrame frame = QActionUtils.cInstance.getModelFrame(context);
				// A null result leaves the group's grouping field unchanged.
				QuantizedField quantizedField = configureQuantizer(frame,category.getFieldForGroup(group));
				
				// asynchronously operate on the quantized field....
				if( quantizedField != null )
				{
					// Captured by the anonymous operation below.
					final QuantizedField fquantizedField = quantizedField;
					AsyncUtilities.runOperation(frame.getFrame(),Messages.getString("QuantizerSetupAction_ProgressMsg"),"Update Data Import Category",frame,new VoidOperation() //$NON-NLS-1$ //$NON-NLS-2$
					{
						@Override
						public void execute() 
						{
							// Applies the configured quantized field to this one group only.
							category.setGroupingField(group,fquantizedField);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean isEnabled ( IActionContext context )
	{
		QInternalProjectionNodeRange selection = context.getInterface(QInternalProjectionNodeRange.class);
		if( selection != null )
		{
			// only enable when selection is a group...
			QNode target = selection.getTargetStartNode();
			if( target instanceof QGroup && QActionUtils.cInstance.getModelFrame(context) != null )
			{
				QCategory cat = target.getCategory();
				final QQuantizedCategory category = cat.getInterface(QQuantizedCategory.class);
				
				if( category != null && category.canSetGroupingField((QGroup)target) )
				{
					// we're enabled only if either the field has any quantizer
					// or it has a setup panel
					QuantizedField fieldForGroup = category.getFieldForGroup(target);
					// Any available quantizer is enough here, whereas QuantizerSetupAction needs
					// more than one; a field with exactly one quantizer enables this action.
					if( fieldForGroup.getField().getAvailableQuantizers().size() > 0 )
						return true;
					
					// if the quantizer has a setup ui, we're enabled
					final IAggregatorSetupPanel setupPanel = AggregatorSetupPanelRegistry.instance()
							.getQuantizerSetupPanel(fieldForGroup.getQuantizer(),false);
					// Fallback when there are no quantizers: the action is still enabled if the
					// current quantizer has a registered setup panel.
					return setupPanel != null;
				}
			}
		}	
		
		return false;
	}
	
	/**
	 * Opens the setup dialog seeded with the group's current field and quantizer; its last
	 * argument, true, is the only difference from QuantizerSetupAction.configureQuantizer, which
	 * passes false.
	 */
	protected QuantizedField configureQuantizer ( QModelDocumentFrame target, QuantizedField qField )
	{
		IAggregationField field = qField.getField();
		IQuantizer quantizer = qField.getQuantizer();
		return IAggregatorSetupPanel.Utilities.setupQuantizer(target.getFrame(),field,quantizer,false,true);
	}

	@Override
	public boolean runInTransaction()
	{
		return false;
	}

	@Override
	public boolean runSynchronously()
	{
		return true;
	}	

}
