/*
 * Weighted-average summarizer over column-store fields. The averaged field arrives with each call,
 * while the weight field is held by the base class. createSummarization turns both fields' column
 * definitions into column references and passes them to the weighted-average aggregation factory.
 * createCopy returns a new instance bound to another weight field and leaves this one unchanged.
 */
package com.sytalin.aggregation.core.internal.columnstore.summarizer;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.columnstore.XColumnSummarizer;
import com.sytalin.aggregation.core.api.columnstore.XColumnWeightedAverageSummarizer;
import com.sytalin.aggregation.core.api.summarizer.AbstractWeightedAverageSummarizer;
import com.sytalin.aggregation.core.internal.columnstore.ColumnStoreField;
import com.subx.columnstore.api.query.aggregation.XAggregation;
import com.subx.columnstore.api.query.scalar.XColumnReference;

public class ColumnWeightedAverage extends AbstractWeightedAverageSummarizer implements XColumnWeightedAverageSummarizer
{
	public static final XColumnSummarizer.Factory<ColumnWeightedAverage> cFactory = new XColumnSummarizer.Factory<>(Messages.getString("ColumnWeightedAverage_Label"),
			ColumnWeightedAverage.class);

	public ColumnWeightedAverage()
	{
		// Default constructor
	}

	/**
	 * Stores the weight field through the base class, where getWeightField and createSummarization
	 * read it.
	 */
	public ColumnWeightedAverage(IAggregationField weightField)
	{
		super(weightField);
	}

	@Override
	public ColumnStoreField getWeightField()
	{
		// Narrows the base class's return type; a weight field of another kind throws a
		// ClassCastException here.
		return (ColumnStoreField) super.getWeightField();
	}

	@Override
	public ColumnWeightedAverage createCopy(IAggregationField weightField)
	{
		return new ColumnWeightedAverage(weightField);
	}

	@Override
	public XAggregation createSummarization(IAggregationField field)
	{
		// The value column goes first and the weight column second, and both fields must be
		// ColumnStoreField instances for the casts to succeed.
		return XAggregation.cFactory.getWeightedAverage(XColumnReference.cFactory.create(((ColumnStoreField) field).getColumnDefinition()),
				XColumnReference.cFactory.create(((ColumnStoreField) super.getWeightField()).getColumnDefinition()));
	}
}
