/*
 * Builds the column store's sum-of-squares aggregation for the dependent side from two columns.
 * The field passed per call gives the first reference, and the argument field fixed at
 * construction gives the second. Even though the name says dependent, getArgumentType reports the
 * argument field as Independent. Both fields must be ColumnStoreField instances.
 */
package com.sytalin.aggregation.core.internal.columnstore.summarizer;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IStatisticalSummarizer;
import com.sytalin.aggregation.core.api.columnstore.XColumnStatisticalSummarizer;
import com.sytalin.aggregation.core.api.summarizer.AbstractStatisticalSummarizer;
import com.sytalin.aggregation.core.internal.columnstore.ColumnStoreField;
import com.subx.columnstore.api.query.aggregation.XAggregation;
import com.subx.columnstore.api.query.scalar.XColumnReference;

 public class ColumnSumSquaresDependent extends AbstractStatisticalSummarizer implements XColumnStatisticalSummarizer {

	public ColumnSumSquaresDependent(){ }
	
	/**
	 * Binds xField through the base class. createSummarization then reads it back with
	 * getArgumentField for the second column reference.
	 */
	public ColumnSumSquaresDependent(IAggregationField xField) {
		super(xField);
	}

	/**
	 * getSumSquaresDependent receives the columns by position: yField first, then the argument
	 * field. Each cast throws ClassCastException for a field that is not a ColumnStoreField.
	 */
	@Override
	public XAggregation createSummarization(IAggregationField yField) {
		return XAggregation.cFactory.getSumSquaresDependent(
				XColumnReference.cFactory.create(((ColumnStoreField)yField).getColumnDefinition()),
				XColumnReference.cFactory.create(((ColumnStoreField)getArgumentField()).getColumnDefinition()));
	}

	@Override
	public String getLabelFormat() {
		return Messages.getString("ColumnSumSquaresDependent_Label"); //$NON-NLS-1$
	}

	/**
	 * Returns a new instance bound to independentField and leaves this one unchanged.
	 */
	@Override
	public ColumnSumSquaresDependent createCopy(IAggregationField independentField) {
		return new ColumnSumSquaresDependent(independentField);
	}

	public static XColumnStatisticalSummarizer.Factory<ColumnSumSquaresDependent> cFactory = 
			new XColumnStatisticalSummarizer.Factory<>(Messages.getString("ColumnSumSquaresDependent_FactoryLabel"), ColumnSumSquaresDependent.class);   //$NON-NLS-1$

	@Override
	public String getName() {
		return Messages.getString("ColumnSumSquaresDependent_Name"); //$NON-NLS-1$
	}

	/**
	 * Independent refers to the argument field, so yField is the dependent column squared here.
	 */
	@Override
	public IStatisticalSummarizer.ArgumentType getArgumentType() {
		return IStatisticalSummarizer.ArgumentType.Independent;
	}
}
