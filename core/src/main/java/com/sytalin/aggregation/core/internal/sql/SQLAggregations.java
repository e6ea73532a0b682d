/*
 * Declares three shared static lists of summarizer factories for string, number and date fields,
 * each null until assigned.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.sql.XSQLSummarizer;

import java.util.List;

public class SQLAggregations
{
  public static List<XSQLSummarizer.Factory<?>>  cStringSummarizers;
  public static List<XSQLSummarizer.Factory<?>>  cNumberSummarizers;
  public static List<XSQLSummarizer.Factory<?>>  cDateSummarizers;
}
