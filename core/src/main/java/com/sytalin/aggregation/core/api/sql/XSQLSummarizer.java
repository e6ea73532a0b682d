/*
 * Base SQL summarizer type; its generic factory returns the concrete summarizer subtype from
 * create.
 */
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.ISummarizer;

public interface XSQLSummarizer
    extends ISummarizer
{

    public interface Factory<T extends XSQLSummarizer>
        extends ISummarizer.Factory<T>
    {
        @Override
        public T create();
    }
}
