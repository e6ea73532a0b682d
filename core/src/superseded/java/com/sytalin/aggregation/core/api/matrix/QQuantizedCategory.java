package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.internal.matrix.QuantizedCategory;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;

public interface QQuantizedCategory {
  public interface Factory {
    public QQuantizedCategory create(QuantizedField qField);
  }

  /**
   * Shared factory instance backed by QuantizedCategory.Factory.
   */
  public static final Factory cFactory = new QuantizedCategory.Factory();

  // QQuantizedCategory implementors should only return this quantized item
  // marker value if isQuantizedItem(item) is true.
  public static final Object cNullItemMarkerValue = createNullItemMarkerValue();

  // ----- QQuantizedCategory methods -----

  public QCategory getCategory();

  public QuantizedField getQuantizedField();

  public boolean canSetQuantizedField();

  public void setQuantizedField(QuantizedField quantizedField);

  public void update();

  public boolean canUpdate();

  public boolean canUnlink();

  public void unlink();

  // An example is NULL.
  public boolean isQuantizedItem(QItem item);

  /**
   * For an item where isQuantizedItem is true, this is cNullItemMarkerValue.
   */
  public Object getQuantizedItemValue(QItem item);

  /**
   * @return whether quantized values are compared with regard to case
   */
  public boolean isCaseSensitive();

  // ----- QQuantizedCategory static methods -----

  public static Object createNullItemMarkerValue() {
    // Called once to set cNullItemMarkerValue; compare against that constant, not a fresh call.
    return "__NULL__";
  }
}
