package com.sytalin.aggregation.core.api.sql;

/**
 * SQL Function Summarizer Interface
 */
public interface XSQLFunctionSummarizer
    extends XSQLSummarizer
{

}
