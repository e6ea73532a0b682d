/*
 * Produces the column store's two-column count aggregation. The field given on each call is the
 * first column, and the argument field fixed at construction is the second. Unlike the
 * regression-style summarizers, it reports its argument type as Unrelated.
 */
package com.sytalin.aggregation.core.internal.columnstore.summarizer;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IStatisticalSummarizer;
import com.sytalin.aggregation.core.api.columnstore.XColumnStatisticalSummarizer;
import com.sytalin.aggregation.core.api.summarizer.AbstractStatisticalSummarizer;
import com.sytalin.aggregation.core.internal.columnstore.ColumnStoreField;
import com.subx.columnstore.api.query.aggregation.XAggregation;
import com.subx.columnstore.api.query.scalar.XColumnReference;

public class ColumnPairCount extends AbstractStatisticalSummarizer implements XColumnStatisticalSummarizer {

	/**
	 * Leaves the argument field to the base class. createCopy is the path shown here for getting
	 * an instance bound to a specific field.
	 */
	public ColumnPairCount() { }

	public ColumnPairCount(IAggregationField xField) {
		super(xField);
	}

	/**
	 * The two columns go to getCount in this order: yField first, then the argument field. Both
	 * are cast to ColumnStoreField, so any other implementation throws ClassCastException.
	 */
	@Override
	public XAggregation createSummarization(IAggregationField yField) {
		return   XAggregation.cFactory.getCount(
				XColumnReference.cFactory.create(((ColumnStoreField)yField).getColumnDefinition()),
				XColumnReference.cFactory.create(((ColumnStoreField)getArgumentField()).getColumnDefinition()));
	}

	@Override
	public String getLabelFormat() {
		return Messages.getString("ColumnPairCount_Label"); //$NON-NLS-1$
	}

	/**
	 * Returns a new instance bound to independentField and leaves this instance untouched.
	 */
	@Override
	public ColumnPairCount createCopy(IAggregationField independentField) {
		return new ColumnPairCount(independentField);
	}

	public static XColumnStatisticalSummarizer.Factory<ColumnPairCount> cFactory = 
			new XColumnStatisticalSummarizer.Factory<>(Messages.getString("ColumnPairCount_FactoryLabel"), ColumnPairCount.class);   //$NON-NLS-1$

	@Override
	public String getName() {
		return Messages.getString("ColumnPairCount_Name"); //$NON-NLS-1$
	}

	/**
	 * Returns Unrelated, where the slope and intercept summarizers return Independent.
	 */
	@Override
	public IStatisticalSummarizer.ArgumentType getArgumentType() {
		return IStatisticalSummarizer.ArgumentType.Unrelated;
	}

}
