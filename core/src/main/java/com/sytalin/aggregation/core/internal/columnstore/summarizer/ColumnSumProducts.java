/*
 * Builds the column store's sum-of-products aggregation over two columns. The field passed per
 * call gives the first column, and the argument field fixed at construction gives the second. Both
 * are cast to ColumnStoreField. The argument type is reported as Unrelated, and createCopy gives
 * an instance bound to a different field.
 */
package com.sytalin.aggregation.core.internal.columnstore.summarizer;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IStatisticalSummarizer;
import com.sytalin.aggregation.core.api.columnstore.XColumnStatisticalSummarizer;
import com.sytalin.aggregation.core.api.summarizer.AbstractStatisticalSummarizer;
import com.sytalin.aggregation.core.internal.columnstore.ColumnStoreField;
import com.subx.columnstore.api.query.aggregation.XAggregation;
import com.subx.columnstore.api.query.scalar.XColumnReference;

public class ColumnSumProducts extends AbstractStatisticalSummarizer implements XColumnStatisticalSummarizer {

	/**
	 * Creates an instance with no field passed to the base class. The constructor taking xField is
	 * the one that binds a second column.
	 */
	public ColumnSumProducts(){ }
	
	public ColumnSumProducts(IAggregationField xField) {
		super(xField);
	}

	/**
	 * getSumProducts gets yField's column first and the argument field's column second. A field
	 * that is not a ColumnStoreField throws ClassCastException at its cast.
	 */
	@Override
	public XAggregation createSummarization(IAggregationField yField) {
		return   XAggregation.cFactory.getSumProducts(
				XColumnReference.cFactory.create(((ColumnStoreField)yField).getColumnDefinition()),
				XColumnReference.cFactory.create(((ColumnStoreField)getArgumentField()).getColumnDefinition()));
	}

	@Override
	public String getLabelFormat() {
		return Messages.getString("ColumnSumProducts_Label"); //$NON-NLS-1$
	}

	/**
	 * Returns a new instance bound to independentField, so the current summarizer keeps its own
	 * argument field.
	 */
	@Override
	public ColumnSumProducts createCopy(IAggregationField independentField) {
		return new ColumnSumProducts(independentField);
	}

	public static XColumnStatisticalSummarizer.Factory<ColumnSumProducts> cFactory = 
			new XColumnStatisticalSummarizer.Factory<>(Messages.getString("ColumnSumProducts_FactoryLabel"), ColumnSumProducts.class);   //$NON-NLS-1$

	@Override
	public String getName() {
		return Messages.getString("ColumnSumProducts_Name"); //$NON-NLS-1$
	}

	/**
	 * Returns Unrelated, the same as the pair count, and unlike the Independent returned by slope
	 * and intercept.
	 */
	@Override
	public IStatisticalSummarizer.ArgumentType getArgumentType() {
		return IStatisticalSummarizer.ArgumentType.Unrelated;
	}

}
