/*
 * Quantizer type for SQL sources, whose factory adds a no-argument create.
 */
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.IQuantizer;

public interface XSQLQuantizer extends IQuantizer
{
	static interface Factory<T extends XSQLQuantizer> extends IQuantizer.Factory<T>
	{
		public T create();
	}
}
