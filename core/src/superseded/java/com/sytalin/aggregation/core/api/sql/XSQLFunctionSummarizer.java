/*
 * Summarizer that applies one named SQL aggregate function. Shared factories cover sum, count,
 * avg, min and max.
 */
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.internal.sql.SQLFunctionSummarizerFactory;
import com.subx.general.data.core.api.DataType;

public interface XSQLFunctionSummarizer extends XSQLSummarizer
{
	/**
	 * Sum, min and max pass a null result type, while count fixes Integer and avg fixes Double.
	 */
	public static final Factory<XSQLFunctionSummarizer>	cSumSummarizerFactory	= new SQLFunctionSummarizerFactory("sum", null);
	public static final Factory<XSQLFunctionSummarizer>	cCountSummarizerFactory	= new SQLFunctionSummarizerFactory("count", DataType.Integer);
	public static final Factory<XSQLFunctionSummarizer>	cAverageSummarizerFactory = new SQLFunctionSummarizerFactory("avg", DataType.Double);
	public static final Factory<XSQLFunctionSummarizer>	cMinSummarizerFactory	= new SQLFunctionSummarizerFactory("min", null);
	public static final Factory<XSQLFunctionSummarizer>	cMaxSummarizerFactory	= new SQLFunctionSummarizerFactory("max", null);
}
