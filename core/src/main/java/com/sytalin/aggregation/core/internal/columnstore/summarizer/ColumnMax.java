/*
 * Maps one column to the column store's maximum aggregation and reports it as
 * AggregationFunction.MAX. The result keeps the input field's type, so an Integer field gives an
 * Integer maximum.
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

public class ColumnMax extends AbstractSummarizer implements XStandardFunctionSummarizer {
	
	/**
	 * Initialized when the class loads. It pairs the factory label from Messages with
	 * ColumnMax.class.
	 */
	public static XColumnSummarizer.Factory<ColumnMax> cFactory = 
			new XColumnSummarizer.Factory<ColumnMax>(Messages.getString("ColumnMax_FactoryLabel"), ColumnMax.class);   //$NON-NLS-1$

	@Override
	public String getLabelFormat() {
		return Messages.getString("ColumnMax_Label"); //$NON-NLS-1$
	}

	/**
	 * Casts to ColumnStoreField to reach the column definition, so a field of any other type
	 * throws ClassCastException here.
	 */
	@Override
	public XAggregation createSummarization(IAggregationField field) {
		return XAggregation.cFactory.getMax(XColumnReference.cFactory.create(((ColumnStoreField)field).getColumnDefinition()));
	}

	/**
	 * A maximum is always one of the input values, so the field's type is reported as is.
	 */
	@Override
	public DataType getResultType(IAggregationField field) {
		return field.getType();
	}

	@Override
	public AggregationFunction getFunction() {
		return AggregationFunction.MAX;
	}

}
