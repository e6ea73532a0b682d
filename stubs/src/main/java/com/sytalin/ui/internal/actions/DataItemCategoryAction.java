package com.sytalin.ui.internal.actions;

import com.subx.general.ui.api.actions.AbstractContextInspectorAction;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionCategory;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.iapi.QInternalCategory;
import com.sytalin.engine.iapi.QInternalMatrix;

/** Stand-in for the host's or the maker's com.sytalin.ui.internal.actions.DataItemCategoryAction: only what the plug-ins call. */
public class DataItemCategoryAction extends AbstractContextInspectorAction<Boolean> {

	protected QInternalProjectionCategory getTarget(IActionContext context) {
		return context.getInterface(QInternalProjectionCategory.class);
	}

	/** The host asks the matrices' permission managers here, before the category is changed. */
	protected boolean canSet(QInternalProjectionCategory target) {
		return target != null && target.getCategory().getMatrices().stream().allMatch(
				m -> QInternalMatrix.cCanSetDataItemCategory.checkPermission((QInternalMatrix) m, target.getCategory()));
	}

	@Override
	protected boolean isEnabled(IActionContext context) {
		QInternalProjectionCategory target = getTarget(context);
		return target != null && canSet(target);
	}

	@Override
	public Boolean getValue(IActionContext context) {
		QInternalProjectionCategory target = getTarget(context);
		return target != null && target.getCategory().isDataItemCategory();
	}

	/** The host's part: the category becomes its matrices' data-item category, and the one before stops being one (for false, it stops being one). */
	@Override
	public void setValue(IActionContext context, Boolean value) {
		QInternalCategory category = (QInternalCategory) getTarget(context).getCategory();
		if (value) {
			category.getMatrices().forEach(m -> m.getCategories().stream().filter(QCategory::isDataItemCategory)
					.forEach(c -> ((QInternalCategory) c).setAsDataItemCategory(false)));
		}
		category.setAsDataItemCategory(value);
	}
}
