/*
 * Builds drill-down data sources and describes them to the data source registry. A source can be
 * created empty, to be configured later through readConfiguration, or directly from a table,
 * qualifier and field lists. getName and getRegisteredName both return one name field, which
 * setRegisteredName can replace.
 */
package com.sytalin.aggregation.core.iapi.drilldown;

import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;

import java.util.List;

public class DrillDownTwoDimensionalDataSourceFactory implements XDrillDownTwoDimensionalDataSource.Factory {
	
	private String name = "com.sytalin.aggregation.DrillDown2DDataSource"; //$NON-NLS-1$
	
	@Override
	public XDrillDownTwoDimensionalDataSource create(IAggregationTable table, XQualifierTerm qualifier,
			List<QuantizedField> quantizedFields, List<SummarizedField> summarizedFields) {
		return new DrillDownTwoDimensionalDataSource(table, qualifier, quantizedFields, summarizedFields);
	}

	@Override
	public XDrillDownTwoDimensionalDataSource create() {
		// A source made here returns null from getData until a configuration has been read into
		// it.
		return new DrillDownTwoDimensionalDataSource();
	}

	public boolean created(Object object) {
		// The exact class is compared rather than using instanceof, so subclasses do not match,
		// and a null object throws NullPointerException.
		return object.getClass() == DrillDownTwoDimensionalDataSource.class;
	}

	public boolean isSelectable() {
		return false;
	}

	public String getDescription() {
		return Messages.getString("DrillDownTwoDimensionalDataSourceFactory_Description"); //$NON-NLS-1$
	}

	public String getName() {
		return name;
	}

	@Override
	public String getRegisteredName() {
		return name;
	}
	
	public void setRegisteredName( String name ){
		this.name = name;
	}

	public String getLabel() {
		return Messages.getString("DrillDownTwoDimensionalDataSourceFactory_Label"); //$NON-NLS-1$
	}

	@Override
	public String getProgressMessage() {
		return Messages.getString("DrillDownTwoDimensionalDataSourceFactory_Progress"); //$NON-NLS-1$
	}

	/**
	 * This reports the interface type, not the concrete class that create returns.
	 */
	public Class<? extends XDrillDownTwoDimensionalDataSource> getProducedType() {
		return XDrillDownTwoDimensionalDataSource.class;
	}

}
