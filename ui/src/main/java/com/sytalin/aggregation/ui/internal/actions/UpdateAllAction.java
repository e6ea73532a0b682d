/*
 * Asks UpdateWorker to update every accessible matrix of the frame's model document, viewed
 * through its QAggregationMatrix interface. The action is enabled when at least one of those
 * matrices reports canUpdate, and it can be cancelled.
 */
package com.sytalin.aggregation.ui.internal.actions;

import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.ui.iapi.UpdateWorker;
import com.sytalin.core.iapi.QInternalModelDocument;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.api.general.QActionUtils;
import com.subx.general.ui.api.actions.AbstractContextAction;
import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.actions.context.IActionContext;

import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Update all the matrices which need to be updated.
 */
public class UpdateAllAction extends AbstractContextAction
{
	public void performAction(IActionContext context, XActionEvent event)
	{
		// get the model frame
		updateAll(QActionUtils.cInstance.getModelFrame(context));
	}
	
	/**
	 * Static so it can be called without an action instance. It passes every accessible matrix,
	 * including ones whose canUpdate is false.
	 */
	public static void updateAll(QModelDocumentFrame frame)
	{
		UpdateWorker.updateMatrices(frame, getAccessibleMatrices(frame).collect(Collectors.toList()));
	}
	
	@Override
	protected boolean isEnabled(IActionContext context)
	{
		// anyMatch stops at the first updatable matrix; with no frame or model the stream is
		// empty, so the action is disabled.
		return getAccessibleMatrices(QActionUtils.cInstance.getModelFrame(context)).anyMatch(QAggregationMatrix::canUpdate);
	}

	private static Stream<QAggregationMatrix> getAccessibleMatrices(QModelDocumentFrame frame)
	{
		if (frame != null && frame.getModel() != null)
		{
			// The cast assumes the frame's model document implements QInternalModelDocument.
			QInternalModelDocument doc = (QInternalModelDocument)frame.getModelDocument();
			return doc.getAccessibleMatrices().stream()
				.map(m->m.getInterface(QAggregationMatrix.class));
			
		}
		// With no frame or no model there is nothing to update, which gives the same empty result
		// in both callers.
		return Stream.empty();
	}
	
	@Override
	public boolean isCancelable()
	{
		return true;
	}
}
