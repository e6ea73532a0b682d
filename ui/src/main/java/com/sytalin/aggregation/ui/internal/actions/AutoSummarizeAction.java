/*
 * Boolean toggle for auto-summarizing on the selected projection category when it adapts to
 * QQuantizedCategory. The checked state needs the quantized field to both allow and have
 * auto-summarize. Setting it replaces the category's quantized field with a new one that keeps the
 * same field and quantizer and carries the new flag.
 */
package com.sytalin.aggregation.ui.internal.actions;

import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionCategory;
import com.subx.general.core.api.adaptable.AdaptableUtilities;
import com.subx.general.ui.api.actions.AbstractContextInspectorAction;
import com.subx.general.ui.api.actions.context.IActionContext;

public class AutoSummarizeAction extends AbstractContextInspectorAction<Boolean>
{
	private QQuantizedCategory getCategory ( IActionContext context )
	{
		QInternalProjectionCategory selection = context.getInterface(QInternalProjectionCategory.class);
		if( selection != null )
			return AdaptableUtilities.getInterface(selection.getCategory(), QQuantizedCategory.class);
		else
			return null;
	}
	
	@Override
	public Boolean getValue ( IActionContext context )
	{
		QQuantizedCategory category = getCategory(context);
		if( category != null )
		{
			QuantizedField quantizedField = category.getQuantizedField();
			// Reports false when the field cannot auto-summarize, even if its flag is set.
			return (quantizedField.canAutoSummarize() &&quantizedField.isAutoSummarize());
		}
		else
			return false;
	}

	@Override
	public void setValue ( IActionContext context, Boolean value )
	{
		// Rechecking enablement also guarantees that category is non-null below.
		if( isEnabled(context) )
		{
			QQuantizedCategory category = getCategory(context);
			QuantizedField quantizedField = category.getQuantizedField();
			// A new QuantizedField is built instead of changing the existing one, and is then
			// handed back to the category.
			quantizedField = new QuantizedField(quantizedField.getField(),quantizedField.getQuantizer(),value);
			category.setQuantizedField(quantizedField,true);
		}
	}

	@Override
	protected boolean isEnabled ( IActionContext context )
	{
		QQuantizedCategory category = getCategory(context);
		return category != null && category.canAutoSummarize();
	}
}
