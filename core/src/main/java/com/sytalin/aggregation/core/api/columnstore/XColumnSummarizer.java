/*
 * Declares the base column-store summarizer, which turns an aggregation field into an
 * XAggregation; its nested Factory pairs a display label with the summarizer class that
 * GenericFactory instantiates.
 */
package com.sytalin.aggregation.core.api.columnstore;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.subx.columnstore.api.query.aggregation.XAggregation;
import com.subx.general.core.iapi.factory.GenericFactory;

public interface XColumnSummarizer extends ISummarizer {
  public static class Factory<T extends ISummarizer> extends
      GenericFactory<T> implements ISummarizer.Factory<T> {
    public Factory(String label, Class<? extends T> classToInstantiate) {
      super((Class) classToInstantiate);

      this.label = label;
    }
  }

  // ----- XColumnSummarizer methods -----

  public XAggregation createSummarization(IAggregationField argument);
}
