/*
 * Updates the updatable aggregation matrices that UpdateWorker finds in the action context. Before
 * collecting them it ends any edit in progress. update enables the action, and sets its tooltip,
 * only while that set is not empty.
 */
package com.sytalin.aggregation.ui.internal.actions;

import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.ui.iapi.UpdateWorker;
import com.sytalin.ui.api.general.QActionUtils;
import com.subx.document.ui.iapi.DocumentUIApplication;
import com.subx.general.ui.api.actions.AbstractContextAction;
import com.subx.general.ui.api.actions.XAction;
import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.actions.context.IActionContext;

import java.util.Set;

/**
 * Update the data in the updatable {@link QAggregationMatrix} instances of the context.
 */
public class UpdateMatrixDataAction extends AbstractContextAction
{
	public void performAction(IActionContext context, XActionEvent event)
	{
		// Commit edits.
		DocumentUIApplication.runningInstance().endCurrentEdit();
		Set<QAggregationMatrix> matrices = UpdateWorker.getUpdatableMatrices(context);
		UpdateWorker.updateMatrices(QActionUtils.cInstance.getModelFrame(context), matrices);
	}


	public void update(XAction action, IActionContext context)
	{
		Set<QAggregationMatrix> aggregations = UpdateWorker.getUpdatableMatrices(context);
		// The tooltip is set only when the action is enabled; disabling leaves it unchanged.
		if (!aggregations.isEmpty())
		{
			action.setEnabled(true);
			action.setTooltip(Messages.getString("MatrixDataRefreshAction_UpdateTooltip")); //$NON-NLS-1$
		}
		else
			action.setEnabled(false);
	}

	public boolean isCancelable()
	{
		return true;
	}
}
