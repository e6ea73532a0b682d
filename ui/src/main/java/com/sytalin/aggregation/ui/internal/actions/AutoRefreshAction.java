/*
 * Boolean toggle for the auto-refresh flag of the projected view's matrix. It is enabled whenever
 * the context has a projected view with a matrix. When that matrix adapts to QAggregationMatrix
 * the new value goes through setAutoUpdate; otherwise the property is set directly.
 */
package com.sytalin.aggregation.ui.internal.actions;

import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.core.iapi.view.QInternalProjectedView;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.subx.general.ui.api.actions.AbstractContextInspectorAction;
import com.subx.general.ui.api.actions.context.IActionContext;

public class AutoRefreshAction extends AbstractContextInspectorAction<Boolean>
{
	@Override
	protected boolean isEnabled ( IActionContext context )
	{
		return getMatrix(context) != null;
	}

	@Override
	public Boolean getValue ( IActionContext context )
	{
		QInternalMatrix matrix = getMatrix(context);
		if( matrix != null )
		{
			Boolean b = matrix.get(QAggregationMatrix.cAutoRefreshProperty);
			// An unset property reads as on, so a matrix that never stored the flag shows as
			// auto-refreshing; no matrix at all reads as off.
			return (b != null) ? b : true;
		}
		else
			return false;
	}

	@Override
	public void setValue ( IActionContext context, Boolean value )
	{
		QInternalMatrix matrix = getMatrix(context);
		if( matrix != null )
		{
			QAggregationMatrix amatrix = matrix.getInterface(QAggregationMatrix.class);
			if( amatrix != null )
				amatrix.setAutoUpdate(value);
			else
				matrix.set(QAggregationMatrix.cAutoRefreshProperty,value);
		}
	}

	private QInternalMatrix getMatrix ( IActionContext context )
	{
		QInternalProjectedView view = context.getInterface(QInternalProjectedView.class);
		if( view != null )
			return view.getMatrix();
		else
			return null;
	}
	
}
