/*
 * Hook that decides whether a field should be added as a secondary field of a category in an
 * aggregation matrix; the nested Default answers false for every input.
 */
package com.sytalin.aggregation.core.iapi.matrix;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.internal.matrix.AggregationMatrix;
import com.sytalin.engine.api.QCategory;

public interface IQuantizedFieldRendezvousHandler {
  boolean shouldAddSecondaryField(AggregationMatrix aMatrix,
      IAggregationField fld, QCategory category);

  public static class Default implements IQuantizedFieldRendezvousHandler {

    public boolean shouldAddSecondaryField(AggregationMatrix aMatrix,
        IAggregationField fld, QCategory category) {

      return false;
    }

  }

}
