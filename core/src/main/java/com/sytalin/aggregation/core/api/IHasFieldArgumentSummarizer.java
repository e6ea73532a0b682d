/*
 * Summarizer parameterised by an argument field, which it exposes and swaps only through
 * createCopy.
 */
package com.sytalin.aggregation.core.api;

public interface IHasFieldArgumentSummarizer extends ISummarizer
{

	public IHasFieldArgumentSummarizer createCopy( IAggregationField pArgumentField );

	public IAggregationField getArgumentField();
}
