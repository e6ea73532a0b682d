/*
 * Lets the user reconfigure the quantizer of the selected projection category when it adapts to
 * QQuantizedCategory. isEnabled requires a model frame, a category that allows setting its
 * quantized field, and either more than one available quantizer or a setup panel for the current
 * one. performAction opens the setup dialog on the category's current quantized field. When a
 * field comes back, it is applied with setQuantizedField inside an asynchronous operation.
 */
package com.sytalin.aggregation.ui.internal.actions;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.ui.api.IAggregatorSetupPanel;
import com.sytalin.aggregation.ui.internal.AggregatorSetupPanelRegistry;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionCategory;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.api.general.QActionUtils;
import com.subx.general.core.api.adaptable.AdaptableUtilities;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.ui.api.actions.AbstractContextAction;
import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.api.async.AsyncUtilities;

public class QuantizerSetupAction extends AbstractContextAction
{

	/**
	 * Assumes isEnabled held, since the selection is dereferenced without a null check.
	 */
	public void performAction ( IActionContext context, XActionEvent event )
	{
		QInternalProjectionCategory selection = context.getInterface(QInternalProjectionCategory.class);
		final QQuantizedCategory category = AdaptableUtilities.getInterface(selection.getCategory(), QQuantizedCategory.class);
		if( category != null && category.canSetQuantizedField() )
		{
			// configure quantizer dialog, using default setup UI...
			final QModelDocumentFrame frame = QActionUtils.cInstance.getModelFrame(context);
			// A null result leaves the category untouched.
			QuantizedField quantizedField = configureQuantizer(frame,category.getQuantizedField());
			
			// asynchronously operate on the quantized field....
			if( quantizedField != null )
			{
				final QuantizedField fquantizedField = quantizedField;
				// The operation captures the category and the final copy of the result, and runs
				// the update under the progress message.
				AsyncUtilities.runOperation(frame.getFrame(),Messages.getString("QuantizerSetupAction_ProgressMsg"),"Update DataNav Category",frame,new VoidOperation() //$NON-NLS-1$ //$NON-NLS-2$
				{
					@Override
					public void execute() 
					{
						category.setQuantizedField(fquantizedField,true);
					}
				});
			}
		}
	}
	
	public boolean isEnabled ( IActionContext context )
	{
		QInternalProjectionCategory selection = context.getInterface(QInternalProjectionCategory.class);
		if( selection != null && QActionUtils.cInstance.getModelFrame(context) != null )
		{
			QQuantizedCategory category = AdaptableUtilities.getInterface(selection.getCategory(), QQuantizedCategory.class);
			if( category != null && category.canSetQuantizedField())
			{
				// we're enabled only if either the field has more than one quantizer
				// or it has a setup panel
				if( category.getQuantizedField().getField().getAvailableQuantizers().size() > 1 )
					return true;
				
				// if the quantizer has a setup ui, we're enabled
				final IAggregatorSetupPanel setupPanel = AggregatorSetupPanelRegistry.instance()
						.getQuantizerSetupPanel(category.getQuantizedField().getQuantizer(),false);
				return setupPanel != null;
			}
		}	
		
		return false;
	}
	
	protected QuantizedField configureQuantizer ( QModelDocumentFrame target, QuantizedField qField )
	{
		IAggregationField field = qField.getField();
		IQuantizer quantizer = qField.getQuantizer();
		// Same call as GroupQuantizerSetupAction.configureQuantizer except that the last argument
		// is false.
		return IAggregatorSetupPanel.Utilities.setupQuantizer(target.getFrame(),field,quantizer,false,false);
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
