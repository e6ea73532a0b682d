package com.sytalin.aggregation.core.api;

import com.subx.columnstore.api.query.aggregation.XAggregation;

/**
 * Argument-field summarizer that builds a column-store aggregation for a source field.
 * ArgumentType classifies its argument, and createCopy narrows the return type.
 */
public interface IStatisticalSummarizer extends IHasFieldArgumentSummarizer
{
	public enum ArgumentType
	{
		Independent, Dependent, Unrelated
	}

	public XAggregation createSummarization( IAggregationField pSource );

	String getName();

	public IStatisticalSummarizer createCopy( IAggregationField pArgumentField );

	public ArgumentType getArgumentType();
}
