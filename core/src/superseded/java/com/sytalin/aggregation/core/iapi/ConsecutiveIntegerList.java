/*
 * A read-only list of rowCount integers whose element at index i is i + 1; for example, size 3
 * gives 1, 2, 3, computed on demand.
 */
package com.sytalin.aggregation.core.iapi;

import java.util.AbstractList;

public class ConsecutiveIntegerList extends AbstractList<Integer>
{
	private final int	rowCount;

	public ConsecutiveIntegerList(int rowCount)
	{
		this.rowCount = rowCount;
	}

	@Override
	public Integer get(int index)
	{
		return index + 1;
	}

	@Override
	public int size()
	{
		return rowCount;
	}
}
