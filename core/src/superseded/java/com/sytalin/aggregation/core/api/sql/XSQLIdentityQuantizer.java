/*
 * Identity quantizer for SQL sources, exposing the internal implementation's factory as a shared
 * constant.
 */
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.IIdentityQuantizer;
import com.sytalin.aggregation.core.internal.sql.SQLIdentityQuantizer;

public interface XSQLIdentityQuantizer extends XSQLQuantizer, IIdentityQuantizer
{
	public static final XSQLQuantizer.Factory<XSQLIdentityQuantizer>	cFactory = SQLIdentityQuantizer.cFactory;
}
