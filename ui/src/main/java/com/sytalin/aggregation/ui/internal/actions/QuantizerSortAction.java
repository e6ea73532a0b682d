/*
 * Lets a menu or toolbar toggle apply one fixed Sort to the quantizer of the selected category and
 * show whether that Sort is the current one. The Sort comes from the "sort" setting given to
 * setup, and falls back to Sort.None when that setting is missing. getQuantizedCategory turns the
 * context's selected projection category into a QQuantizedCategory, and getValue, setValue and
 * isEnabled all go through it. A change never alters the existing quantizer: it builds a copy with
 * the new sort, wraps it in a new QuantizedField and sets that on the category.
 */
package com.sytalin.aggregation.ui.internal.actions;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.ui.api.IAggregatorSetupPanel;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionCategory;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.api.general.QActionUtils;
import com.subx.general.core.api.adaptable.AdaptableUtilities;
import com.subx.general.core.iapi.config.ConfigurationException;
import com.subx.general.data.core.api.Sort;
import com.subx.general.ui.api.actions.AbstractContextInspectorAction;
import com.subx.general.ui.api.actions.XAction;
import com.subx.general.ui.api.actions.context.IActionContext;

import java.util.Map;

public class QuantizerSortAction extends AbstractContextInspectorAction<Boolean>
{
	/**
	 * The sort this action applies and checks for; it is set once in setup.
	 */
	protected Sort				mySort;

	public void setup(XAction action, Map<String, Object> settings) throws ConfigurationException
	{
		super.setup(action, settings);
		String sort = (String)settings.get("sort");
		if (sort != null)
			mySort = Sort.valueOf(sort);
		else mySort = Sort.None;
	}

	public Boolean getValue(IActionContext context)
	{
		QQuantizedCategory cat = getQuantizedCategory(context);
		// Without a quantized category the toggle reads as unchecked, not as null.
		return cat != null ? cat.getQuantizedField().getQuantizer().getSort() == mySort : false;
	}

	/**
	 * The value argument is not read: choosing the action always applies mySort.
	 */
	public void setValue(IActionContext context, Boolean value)
	{
		QQuantizedCategory cat = getQuantizedCategory(context);
		if (cat != null)
		{
			QuantizedField field = cat.getQuantizedField();
			IQuantizer quantizer = field.getQuantizer();
			// The field keeps its underlying field and auto-summarize flag; only the quantizer
			// changes, and only its sort.
			quantizer = quantizer.createCopy(mySort);
			field = new QuantizedField(field.getField(), quantizer, field.isAutoSummarize());
			cat.setQuantizedField(field, true);
		}
	}

	protected QQuantizedCategory getQuantizedCategory(IActionContext context)
	{
		QInternalProjectionCategory selection = context.getInterface(QInternalProjectionCategory.class);
		// A missing model frame counts the same as a missing selection, so getValue, setValue and
		// isEnabled all treat it as having no category.
		if (selection != null && QActionUtils.cInstance.getModelFrame(context) != null)
			return AdaptableUtilities.getInterface(selection.getCategory(), QQuantizedCategory.class);
		return null;
	}

	public boolean isEnabled(IActionContext context)
	{
		QQuantizedCategory category = getQuantizedCategory(context);
		// Row fields are excluded even when the category allows a new quantized field, so the
		// action is disabled for them.
		if (category != null && category.canSetQuantizedField()
				&& !(category.getQuantizedField().getField() instanceof IAggregationRowField))
		{
			return true;
		}
		return false;
	}

	/**
	 * Opens the quantizer setup for the field and its current quantizer, with the target frame as
	 * owner.
	 */
	protected QuantizedField configureQuantizer(QModelDocumentFrame target, QuantizedField qField)
	{
		IAggregationField field = qField.getField();
		IQuantizer quantizer = qField.getQuantizer();
		return IAggregatorSetupPanel.Utilities.setupQuantizer(target.getFrame(), field, quantizer, false, false);
	}
}
