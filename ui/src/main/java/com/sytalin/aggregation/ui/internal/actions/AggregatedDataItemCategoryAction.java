/*
 * Extends the data item category toggle for aggregation matrices. Turning it on also registers the
 * category as a data item category against the aggregation source. Toggling is only allowed while
 * the matrix has no data items and the category is not an import category.
 */
package com.sytalin.aggregation.ui.internal.actions;

import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataImportCategory;
import com.sytalin.aggregation.core.internal.matrix.DataItemCategory;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionCategory;
import com.sytalin.ui.internal.actions.DataItemCategoryAction;
import com.subx.general.ui.api.actions.context.IActionContext;

public class AggregatedDataItemCategoryAction extends DataItemCategoryAction {

	@Override
	public void setValue(IActionContext context, Boolean value) {
		super.setValue(context, value);
		QInternalProjectionCategory selection = getTarget(context);
		// Only turning the toggle on adds aggregation work; turning it off does no more than the
		// base action.
		if (selection != null && Boolean.TRUE.equals(value)) {
			// The result of getInterface is used without a null check here, so this path expects
			// the projection's matrix to be an aggregation matrix.
			QAggregationMatrix aggMatrix = selection.getProjection().getMatrix()
					.getInterface(QAggregationMatrix.class);
			DataItemCategory.makeDataItemCategory(selection.getCategory(), aggMatrix.getSource());
		}
	}

	@Override
	protected boolean canSet(QInternalProjectionCategory target) {
		QAggregationMatrix aggMatrix = target.getProjection().getMatrix()
				.getInterface(QAggregationMatrix.class);
		// Any existing data item blocks the change, whatever the category is.
		if (!aggMatrix.getDataItems().isEmpty()) {
			return false;
		}

		// The base check runs only for categories that are not import categories.
		return target.getCategory().getInterface(QDataImportCategory.class) == null && super.canSet(target);
	}
}
