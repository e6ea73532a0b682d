/*
 * A quantizer that can also give the SQL expression for its grouping value, for a field under a
 * table alias.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.sql.XSQLQuantizer;
import com.subx.general.core.api.plugin.IPluginReferencable;

public interface SQLQuantizer extends XSQLQuantizer, IPluginReferencable {

    String generateQuerySQL(SQLField field, String alias);

}
