package com.sytalin.aggregation.ui.internal.actions;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.ui.internal.DrillDownPane;
import com.sytalin.aggregation.ui.internal.DrilldownState;
import com.sytalin.core.iapi.view.spreadsheet.CellIterator;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjectionCellRange;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.api.general.QActionUtils;
import com.subx.general.core.api.region.XCoordinate;
import com.subx.general.ui.api.actions.AbstractContextAction;
import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.actions.context.IActionContext;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Opens the drill-down pane for a single selected cell of an aggregation matrix that has no row
 * category.
 */
public class DrillDownAction extends AbstractContextAction
{

	@Override
	public void performAction ( IActionContext context, XActionEvent event )
	{
		QModelDocumentFrame modelFrame = QActionUtils.cInstance.getModelFrame(context);
		if( modelFrame != null )
		{
			DrilldownState state = getDrilldownState(context);
			if( state!= null )
			{
				// compute categories to display in the drill down pane, which includes:
				// 		- quantized categories
				// 		- the field for the selected item's category
				List<IAggregationField> selectedFields = state.getQuantizedCategories().stream()
						.map((qc)->{ return state.getQuantizedField(qc).getField(); })
						.collect(Collectors.toList());
				// The selected item's own field goes last, after the fields of the quantized
				// categories. This requires the selected data item to have a field assigned.
				selectedFields.add(state.getSelectedDataItem().getField().getField());
				
				// open drill down pane
				DrillDownPane.showDrillDownPane(modelFrame,state,selectedFields);
			}
		}
	}
	
	@Override
	protected boolean isEnabled ( IActionContext context )
	{
		// we must have a drill down state and a model frame to be enabled
		return getDrilldownState(context) != null && QActionUtils.cInstance.getModelFrame(context) != null;
	}

	private DrilldownState getDrilldownState ( IActionContext context )
	{
		DrilldownState state = null;
		
		// get cell range for context
		QInternalFullProjectionCellRange selection = context.getInterface(QInternalFullProjectionCellRange.class);
		// Only a single-cell selection qualifies, so the first cell of the iterator is the whole
		// selection.
		if( selection != null && selection.isSingleCell() )
		{
			// matrix must be an aggregation matrix since we're going to interact with 
			// drilldown information stored in data item cells
			QInternalMatrix matrix = selection.getProjection().getMatrix();
			QAggregationMatrix aggMatrix = matrix.getInterface(QAggregationMatrix.class);
			// Matrices with a row category are skipped. The state stays null, which keeps the
			// action disabled.
			if( aggMatrix != null && aggMatrix.getRowCategory() == null )
			{
				// drilldown state of the selected cell....may be null
				CellIterator iterator = selection.getCellIterator();
				// isSingleCell guarantees the iterator yields a cell.
				XCoordinate coordinate = iterator.next().getLocation();
				state = DrilldownState.getState(matrix,coordinate);
			}
		}
		
		return state;
	}

	/**
	 * The pane is opened directly, without an enclosing transaction.
	 */
	@Override
	public boolean runInTransaction()
	{
		return false;
	}

	/**
	 * Runs synchronously on the calling thread.
	 */
	@Override
	public boolean runSynchronously()
	{
		return true;
	}
}
