/*
 * Maps one column to the column store's sum aggregation and reports it as AggregationFunction.SUM.
 * The result type is Integer only for Integer input and Double for every other type.
 */
package com.sytalin.aggregation.core.internal.columnstore.summarizer;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.columnstore.XColumnSummarizer;
import com.sytalin.aggregation.core.api.columnstore.XStandardFunctionSummarizer;
import com.sytalin.aggregation.core.api.summarizer.AbstractSummarizer;
import com.sytalin.aggregation.core.internal.columnstore.ColumnStoreField;
import com.subx.columnstore.api.query.aggregation.XAggregation;
import com.subx.columnstore.api.query.scalar.XColumnReference;
import com.subx.general.data.core.api.DataType;

public class ColumnSum extends AbstractSummarizer implements XStandardFunctionSummarizer {
	
	/**
	 * Initialized when the class loads. It pairs the factory label from Messages with
	 * ColumnSum.class.
	 */
	public static XColumnSummarizer.Factory<ColumnSum> cFactory = 
			new XColumnSummarizer.Factory<ColumnSum>(Messages.getString("ColumnSum_FactoryLabel"), ColumnSum.class);   //$NON-NLS-1$

	@Override
	public String getLabelFormat() {
		return Messages.getString("ColumnSum_Label"); //$NON-NLS-1$
	}

	/**
	 * An Integer column keeps Integer, so summing 2, 3 and 4 gives Integer 9. Any other type falls
	 * to the Double branch, so a Double column holding 1.5 and 2 gives Double 3.5.
	 */
	@Override
	public DataType getResultType(IAggregationField field) {
		return field.getType() == DataType.Integer ? DataType.Integer : DataType.Double;
	}

	/**
	 * Casts to ColumnStoreField, so a field of another type throws ClassCastException.
	 */
	@Override
	public XAggregation createSummarization(IAggregationField field) {
		return XAggregation.cFactory.getSum(XColumnReference.cFactory.create(((ColumnStoreField)field).getColumnDefinition()));
	}

	@Override
	public AggregationFunction getFunction() {
		return AggregationFunction.SUM;
	}

}
