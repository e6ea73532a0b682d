/*
 * Builds the column store's slope aggregation. The field passed per call gives the first column,
 * and the argument field fixed at construction gives the second. Both must be ColumnStoreField
 * instances. The argument field is reported as Independent, and createCopy rebinds the summarizer
 * to another field without changing the original.
 */
package com.sytalin.aggregation.core.internal.columnstore.summarizer;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IStatisticalSummarizer;
import com.sytalin.aggregation.core.api.columnstore.XColumnStatisticalSummarizer;
import com.sytalin.aggregation.core.api.summarizer.AbstractStatisticalSummarizer;
import com.sytalin.aggregation.core.internal.columnstore.ColumnStoreField;
import com.subx.columnstore.api.query.aggregation.XAggregation;
import com.subx.columnstore.api.query.scalar.XColumnReference;

public class ColumnSlope extends AbstractStatisticalSummarizer implements XColumnStatisticalSummarizer {

	public ColumnSlope() {
	}

	/**
	 * Stores xField through the base class. getArgumentField later returns it when the second
	 * column reference is built.
	 */
	public ColumnSlope(IAggregationField xField) {
		super(xField);
	}

	/**
	 * getSlope receives the columns by position: yField first, the argument field second. A field
	 * that is not a ColumnStoreField throws ClassCastException at its cast.
	 */
	@Override
	public XAggregation createSummarization(IAggregationField yField) {
		return XAggregation.cFactory
				.getSlope(
						XColumnReference.cFactory.create(((ColumnStoreField) yField).getColumnDefinition()),
						XColumnReference.cFactory.create(((ColumnStoreField) getArgumentField()).getColumnDefinition()));
	}

	@Override
	public String getLabelFormat() {
		return Messages.getString("ColumnSlope_Label"); //$NON-NLS-1$
	}

	@Override
	public ColumnSlope createCopy(IAggregationField independentField) {
		return new ColumnSlope(independentField);
	}

	public static XColumnStatisticalSummarizer.Factory<ColumnSlope> cFactory = new XColumnStatisticalSummarizer.Factory<>(
			Messages.getString("ColumnSlope_FactoryLabel"), ColumnSlope.class); //$NON-NLS-1$

	@Override
	public String getName() {
		return Messages.getString("ColumnSlope_Name"); //$NON-NLS-1$
	}

	/**
	 * Independent marks the argument field, not yField, as the independent side.
	 */
	@Override
	public IStatisticalSummarizer.ArgumentType getArgumentType() {
		return IStatisticalSummarizer.ArgumentType.Independent;
	}
}
