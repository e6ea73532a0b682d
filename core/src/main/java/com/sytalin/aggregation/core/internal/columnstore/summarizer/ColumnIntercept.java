/*
 * Builds the column store's intercept aggregation over a pair of columns. The field passed to
 * createSummarization gives the first column, and the argument field set at construction gives the
 * second. Both must be ColumnStoreField instances, because each is cast before its column
 * definition is read. The argument field is reported as Independent.
 */
package com.sytalin.aggregation.core.internal.columnstore.summarizer;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IStatisticalSummarizer;
import com.sytalin.aggregation.core.api.columnstore.XColumnStatisticalSummarizer;
import com.sytalin.aggregation.core.api.summarizer.AbstractStatisticalSummarizer;
import com.sytalin.aggregation.core.internal.columnstore.ColumnStoreField;
import com.subx.columnstore.api.query.aggregation.XAggregation;
import com.subx.columnstore.api.query.scalar.XColumnReference;

public class ColumnIntercept extends AbstractStatisticalSummarizer implements XColumnStatisticalSummarizer {

	public ColumnIntercept() {
	}

	/**
	 * Binds the argument field through the base class. This is the field whose column becomes the
	 * second reference in createSummarization.
	 */
	public ColumnIntercept(IAggregationField xField) {
		super(xField);
	}

	/**
	 * getIntercept takes its columns by position, so keep yField first and the argument field
	 * second. A field that is not a ColumnStoreField throws ClassCastException at the cast.
	 */
	@Override
	public XAggregation createSummarization(IAggregationField yField) {
		return XAggregation.cFactory
				.getIntercept(
						XColumnReference.cFactory.create(((ColumnStoreField) yField).getColumnDefinition()),
						XColumnReference.cFactory.create(((ColumnStoreField) getArgumentField()).getColumnDefinition()));
	}

	@Override
	public String getLabelFormat() {
		return Messages.getString("ColumnIntercept_Label"); //$NON-NLS-1$
	}

	/**
	 * Returns a fresh instance bound to the given field and leaves this one unchanged.
	 */
	@Override
	public ColumnIntercept createCopy(IAggregationField independentField) {
		return new ColumnIntercept(independentField);
	}

	public static XColumnStatisticalSummarizer.Factory<ColumnIntercept> cFactory = new XColumnStatisticalSummarizer.Factory<>(
			Messages.getString("ColumnIntercept_FactoryLabel"), ColumnIntercept.class); //$NON-NLS-1$

	@Override
	public String getName() {
		return Messages.getString("ColumnIntercept_Name"); //$NON-NLS-1$
	}

	@Override
	public IStatisticalSummarizer.ArgumentType getArgumentType() {
		return IStatisticalSummarizer.ArgumentType.Independent;
	}
}
