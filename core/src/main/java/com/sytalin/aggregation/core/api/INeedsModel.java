/*
 * Lets a QModel be handed to an object through setModel; AbstractAggregatedDataSource stores it
 * and clears it again on dispose.
 */
package com.sytalin.aggregation.core.api;

import com.sytalin.engine.api.QModel;

public interface INeedsModel {

	public void setModel(QModel model);
	
}
