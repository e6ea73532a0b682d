/*
 * Declares the column-store form of a statistical summarizer, one tied to an argument field, by
 * joining XColumnSummarizer with IStatisticalSummarizer; its Factory pairs a label with the class
 * to instantiate.
 */
package com.sytalin.aggregation.core.api.columnstore;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IStatisticalSummarizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.subx.general.core.iapi.factory.GenericFactory;

public interface XColumnStatisticalSummarizer extends XColumnSummarizer,
    IStatisticalSummarizer {
  public static class Factory<T extends ISummarizer> extends
      GenericFactory<T> implements ISummarizer.Factory<T> {
    public Factory(String label, Class<? extends T> classToInstantiate) {
      super((Class) classToInstantiate);

      // label is inherited from GenericFactory and is set only after the superclass constructor
      // has received the class.
      this.label = label;
    }
  }

  // ----- IStatisticalSummarizer methods -----

  @Override
  public IAggregationField getArgumentField();

  @Override
  public IStatisticalSummarizer createCopy(IAggregationField argument);
}
