/*
 * A field-argument summarizer that also exposes its weight field; createCopy returns the same
 * narrower type.
 */
package com.sytalin.aggregation.core.api;

public interface IWeightedAverageSummarizer extends IHasFieldArgumentSummarizer {

	public IAggregationField getWeightField();

	public IWeightedAverageSummarizer createCopy(IAggregationField field);

}
