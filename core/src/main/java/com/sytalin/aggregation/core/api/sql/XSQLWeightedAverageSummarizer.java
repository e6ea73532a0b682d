/*
 * Weighted-average summarizer for SQL; cFactory is a shared, ready-made factory for creating
 * instances.
 */
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.IWeightedAverageSummarizer;
import com.sytalin.aggregation.core.internal.sql.SQLWeightedAverageSummarizer;

public interface XSQLWeightedAverageSummarizer
    extends XSQLSummarizer,
    IWeightedAverageSummarizer
{
    public XSQLSummarizer.Factory<XSQLWeightedAverageSummarizer> cFactory =
        new SQLWeightedAverageSummarizer.Factory();
}
