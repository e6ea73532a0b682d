package com.sytalin.ui.internal.actions;

import com.subx.general.ui.api.actions.AbstractContextInspectorAction;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionCategory;

/** Stand-in for the host's or the maker's com.sytalin.ui.internal.actions.DataItemCategoryAction: only what the plug-ins call. */
public class DataItemCategoryAction extends AbstractContextInspectorAction<Boolean> {

	protected QInternalProjectionCategory getTarget(IActionContext context) {
		return context.getInterface(QInternalProjectionCategory.class);
	}

	protected boolean canSet(QInternalProjectionCategory target) {
		return target != null;
	}

	@Override
	protected boolean isEnabled(IActionContext context) {
		return canSet(getTarget(context));
	}

	/** The stand-in host keeps no data item mark of its own on categories. */
	@Override
	public Boolean getValue(IActionContext context) {
		return false;
	}

	@Override
	public void setValue(IActionContext context, Boolean value) {
	}
}
