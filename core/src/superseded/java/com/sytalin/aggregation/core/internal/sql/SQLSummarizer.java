/*
 * A summarizer that can give its SQL aggregate expression for a field under a table alias.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.sql.XSQLSummarizer;
import com.subx.general.core.api.plugin.IPluginReferencable;

public interface SQLSummarizer extends XSQLSummarizer, IPluginReferencable {
    String generateQuerySQL(SQLField field, String alias);
}
