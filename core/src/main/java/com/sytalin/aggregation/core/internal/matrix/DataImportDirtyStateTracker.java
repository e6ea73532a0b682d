package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.dirtycells.core.internal.SytalinDirtyStateTracker;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QValue;
import com.subx.general.core.api.region.XCoordinate;

/**
 * Narrows the inherited tracking for matrices that have a data source; other matrices behave
 * exactly as the superclass does.
 */
public class DataImportDirtyStateTracker extends SytalinDirtyStateTracker {
	@Override
	public int updateDirtyState(QMatrix matrix, XCoordinate cellCoordinate, QValue oldValue, QValue newValue) {
		// For regular Sytalin Matrices, we use the default setting of tracking all changes.
		// For Data Import Matrices, we only track changes for import cells.
		QAggregationMatrix agMatrix = QAggregationMatrix.getAggregationMatrix(matrix);
		// A null data source marks a regular matrix. Non-import cells return 0 without reaching
		// the superclass tracking.
		if (agMatrix.getDataSource() != null && !agMatrix.isImportCell(cellCoordinate))
			return 0;
		return super.updateDirtyState(matrix, cellCoordinate, oldValue, newValue);
	}
}
