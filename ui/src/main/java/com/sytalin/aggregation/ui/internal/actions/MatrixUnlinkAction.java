/*
 * Calls unlink on the aggregation matrix behind the projected view in the context. The action is
 * enabled only when the view's matrix adapts to QAggregationMatrix, has a data source and allows
 * modifying the aggregation. performAction itself rechecks only that the matrix exists.
 */
package com.sytalin.aggregation.ui.internal.actions;

import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.core.api.view.QProjectedView;
import com.subx.general.core.api.adaptable.AdaptableUtilities;
import com.subx.general.ui.api.actions.AbstractContextAction;
import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.actions.context.IActionContext;

public class MatrixUnlinkAction extends AbstractContextAction
{
	@Override
	public void performAction ( IActionContext context, XActionEvent event )
	{
		QAggregationMatrix matrix = getTarget(context);
		if( matrix != null )
			matrix.unlink();
	}

	@Override
	protected boolean isEnabled ( IActionContext context )
	{
		QAggregationMatrix matrix = getTarget(context);
		return (matrix != null && matrix.getDataSource() != null && matrix.canModifyAggregation());
	}
		
	/**
	 * Null when the context has no projected view or when its matrix does not adapt to
	 * QAggregationMatrix.
	 */
	private QAggregationMatrix getTarget ( IActionContext context )
	{
		QProjectedView view = context.getInterface(QProjectedView.class);
		if( view != null )
			return AdaptableUtilities.getInterface(view.getProjection().getMatrix(), QAggregationMatrix.class);
		else
			return null;
	}

}
