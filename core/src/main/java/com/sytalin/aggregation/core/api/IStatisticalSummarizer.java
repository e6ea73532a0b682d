/*
 * A summarizer that takes a field argument, builds an XAggregation for a given field and reports
 * its name; its ArgumentType tells whether that argument is independent, dependent or unrelated.
 */
package com.sytalin.aggregation.core.api;

import com.subx.columnstore.api.query.aggregation.XAggregation;

public interface IStatisticalSummarizer extends IHasFieldArgumentSummarizer {

	public XAggregation createSummarization(IAggregationField field);

	public String getName();

	@Override
	public IStatisticalSummarizer createCopy(IAggregationField field);

	public ArgumentType getArgumentType();

	public enum ArgumentType {
		Independent,
		Dependent,
		Unrelated;
	}
}
