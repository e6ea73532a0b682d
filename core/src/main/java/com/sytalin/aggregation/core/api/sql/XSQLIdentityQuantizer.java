/*
 * Identity quantizer for SQL fields; cFactory is a shared factory built with a null argument.
 */
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.IIdentityQuantizer;
import com.sytalin.aggregation.core.internal.sql.SQLIdentityQuantizer;

public interface XSQLIdentityQuantizer
    extends XSQLQuantizer,
    IIdentityQuantizer
{
    public static XSQLQuantizer.Factory<XSQLIdentityQuantizer> cFactory = new SQLIdentityQuantizer.Factory(null);
}
