/*
 * Summarizer type for SQL sources, whose factory adds a no-argument create.
 */
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.ISummarizer;

public interface XSQLSummarizer extends ISummarizer
{
	static interface Factory<T extends XSQLSummarizer> extends ISummarizer.Factory<T>
	{
		public T create();
	}
}
