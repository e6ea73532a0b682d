package com.sytalin.aggregation.core.api.columnstore;

import com.sytalin.aggregation.core.api.AggregationFunction;

/**
 * An {@link XColumnSummarizer} that computes standard aggregation functions.
 */
public interface XStandardFunctionSummarizer extends XColumnSummarizer {
    /**
     * Get the aggregation function of this summarizer
     */
    AggregationFunction getFunction();
}
