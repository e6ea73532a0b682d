/*
 * Declares the column-store weighted-average summarizer contract and exposes its factory.
 */
package com.sytalin.aggregation.core.api.columnstore;

import com.sytalin.aggregation.core.api.IWeightedAverageSummarizer;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnWeightedAverage;

public interface XColumnWeightedAverageSummarizer extends XColumnSummarizer,
    IWeightedAverageSummarizer {
  /**
   * This constant and ColumnWeightedAverage.cFactory are one and the same factory instance.
   */
  public static final XColumnSummarizer.Factory<? extends XColumnWeightedAverageSummarizer> cFactory = ColumnWeightedAverage.cFactory;
}
