/*
 * Declares the drill-down two-dimensional data source type and its factory. The factory adds a
 * create method that builds a source from a table, a qualifier, and the quantized and summarized
 * fields.
 */
package com.sytalin.aggregation.core.iapi.drilldown;

import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.ITwoDimensionalDataSourceFactory;

import java.util.List;

public interface XDrillDownTwoDimensionalDataSource extends
        ITwoDimensionalDataSource
{
	interface Factory extends
	        ITwoDimensionalDataSourceFactory<XDrillDownTwoDimensionalDataSource>
	{
		XDrillDownTwoDimensionalDataSource create(IAggregationTable table,
		        XQualifierTerm qualifier, List<QuantizedField> quantizedFields,
		        List<SummarizedField> summarizedFields);
	}

	/**
	 * An interface field, so it is implicitly public static final and is created once when the
	 * interface is initialized.
	 */
	Factory							cFactory	= new DrillDownTwoDimensionalDataSourceFactory();
}
