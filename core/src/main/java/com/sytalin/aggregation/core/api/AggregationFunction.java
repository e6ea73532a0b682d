/*
 * Enumerates the aggregation operations on offer, each with a display label fetched from Messages
 * once, when the enum class initializes. toString returns that label, so use name() wherever a
 * stable, locale-independent identifier is needed.
 */
package com.sytalin.aggregation.core.api;

public enum AggregationFunction {
	AVERAGE(Messages.getString("AggregationFunction.Average")),
	CORRELATION(Messages.getString("AggregationFunction.Correlation")),
	COUNT(Messages.getString("AggregationFunction.Count")),
	COUNT_DISTINCT(Messages.getString("AggregationFunction.CountDistinct")),
	FIRST(Messages.getString("AggregationFunction.First")),
	LAST(Messages.getString("AggregationFunction.Last")),
	MAX(Messages.getString("AggregationFunction.Max")),
	MIN(Messages.getString("AggregationFunction.Min")),
	SLOPE(Messages.getString("AggregationFunction.Slope")),
	STD_DEV_POP(Messages.getString("AggregationFunction.StdDevPop")),
	STD_DEV_SAMP(Messages.getString("AggregationFunction.StdDevSamp")),
	SUM(Messages.getString("AggregationFunction.Sum")),
	VAR_POP(Messages.getString("AggregationFunction.VarPop")),
	VAR_SAMP(Messages.getString("AggregationFunction.VarSamp"));

	/**
	 * Set once per constant, so a later change of locale does not alter it.
	 */
	private final String label;
	
	AggregationFunction(String label) {
		this.label = label;
	}
	
	@Override
	public String toString() {
		return label;
	}

}
