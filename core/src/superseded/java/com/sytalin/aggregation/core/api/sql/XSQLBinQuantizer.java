/*
 * Bin quantizer for SQL sources, created with defaults or with a minimum and maximum. Its factory
 * constant is the internal SQL implementation's factory.
 */
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.IBinQuantizer;
import com.sytalin.aggregation.core.internal.sql.SQLBinQuantizer;

public interface XSQLBinQuantizer extends XSQLQuantizer, IBinQuantizer
{
	static interface Factory extends XSQLQuantizer.Factory<XSQLBinQuantizer>
	{
		public XSQLBinQuantizer create();
		public XSQLBinQuantizer create(double minimum, double maximum);
	}
	
	public static final Factory cFactory = SQLBinQuantizer.cFactory;

}
