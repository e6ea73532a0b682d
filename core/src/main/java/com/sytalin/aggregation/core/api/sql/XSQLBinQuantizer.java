/*
 * Quantizer that groups SQL values into bins; its factory builds one from an offset and a bin
 * width, and cFactory holds the default implementation.
 */
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.IBinQuantizer;
import com.sytalin.aggregation.core.internal.sql.SQLBinQuantizer;

public interface XSQLBinQuantizer extends XSQLQuantizer, IBinQuantizer
{
    public Factory cFactory = new SQLBinQuantizer.Factory();

    public interface Factory extends XSQLQuantizer.Factory<XSQLBinQuantizer>
    {
        @Override
        public XSQLBinQuantizer create();

        public XSQLBinQuantizer create(double offset, double width);
    }
}
