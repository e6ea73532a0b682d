/*
 * Builds the column store's sum-of-squares aggregation for the independent side. yField gives the
 * first column reference and the argument field fixed at construction gives the second. Here
 * getArgumentType reports Dependent, the reverse of the dependent-side summarizer, so the argument
 * field plays the dependent role. Both fields are cast to ColumnStoreField before their column
 * definitions are read.
 */
package com.sytalin.aggregation.core.internal.columnstore.summarizer;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IStatisticalSummarizer;
import com.sytalin.aggregation.core.api.columnstore.XColumnStatisticalSummarizer;
import com.sytalin.aggregation.core.api.summarizer.AbstractStatisticalSummarizer;
import com.sytalin.aggregation.core.internal.columnstore.ColumnStoreField;
import com.subx.columnstore.api.query.aggregation.XAggregation;
import com.subx.columnstore.api.query.scalar.XColumnReference;

public class ColumnSumSquaresIndependent extends AbstractStatisticalSummarizer implements XColumnStatisticalSummarizer {

	public ColumnSumSquaresIndependent() {
	}

	/**
	 * Binds xField as the argument field through the base class.
	 */
	public ColumnSumSquaresIndependent(IAggregationField xField) {
		super(xField);
	}

	/**
	 * getSumSquaresIndependent takes yField's column first and the argument field's column second.
	 * Swapping them changes the call, so keep this order. A field of any other implementation
	 * throws ClassCastException at its cast.
	 */
	@Override
	public XAggregation createSummarization(IAggregationField yField) {
		return XAggregation.cFactory
				.getSumSquaresIndependent(
						XColumnReference.cFactory.create(((ColumnStoreField) yField).getColumnDefinition()),
						XColumnReference.cFactory.create(((ColumnStoreField) getArgumentField()).getColumnDefinition()));
	}

	@Override
	public String getLabelFormat() {
		return Messages.getString("ColumnSumSquaresIndependent_Label"); //$NON-NLS-1$
	}

	/**
	 * Returns a new instance bound to independentField without altering this one.
	 */
	@Override
	public ColumnSumSquaresIndependent createCopy(IAggregationField independentField) {
		return new ColumnSumSquaresIndependent(independentField);
	}

	public static XColumnStatisticalSummarizer.Factory<ColumnSumSquaresIndependent> cFactory = new XColumnStatisticalSummarizer.Factory<>(
			Messages.getString("ColumnSumSquaresIndependent_FactoryLabel"), ColumnSumSquaresIndependent.class); //$NON-NLS-1$

	@Override
	public String getName() {
		return Messages.getString("ColumnSumSquaresIndependent_Name"); //$NON-NLS-1$
	}

	/**
	 * Dependent marks the argument field, which leaves yField as the independent column whose
	 * squares are summed.
	 */
	@Override
	public IStatisticalSummarizer.ArgumentType getArgumentType() {
		return IStatisticalSummarizer.ArgumentType.Dependent;
	}
}
