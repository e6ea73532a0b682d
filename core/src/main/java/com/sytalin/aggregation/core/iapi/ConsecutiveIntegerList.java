/*
 * A read-only List<Integer> of rowCount consecutive values starting at start, computed on demand
 * with no backing storage; the one-argument constructor starts at 1. For example, (3, 4) yields 3,
 * 4, 5, 6.
 */
package com.sytalin.aggregation.core.iapi;

import java.util.AbstractList;

public class ConsecutiveIntegerList extends AbstractList<Integer> {
  private final int rowCount;
  private final int start;

  public ConsecutiveIntegerList(final int rowCount)
  {
    this(1, rowCount);
  }

  public ConsecutiveIntegerList(final int start, final int rowCount)
  {
    this.start = start;
    this.rowCount = rowCount;
  }

  @Override
  public Integer get(final int index)
  {
    return index + start;
  }

  @Override
  public int size()
  {
    return rowCount;
  }
}
