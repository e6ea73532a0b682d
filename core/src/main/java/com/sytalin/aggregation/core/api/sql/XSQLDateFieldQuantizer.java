/*
 * Quantizer for SQL date values whose factory takes a format, the date-time fields to use and a
 * date-only flag.
 */
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.IDateFieldQuantizer;

import java.util.List;

public interface XSQLDateFieldQuantizer
    extends XSQLQuantizer,
    IDateFieldQuantizer
{
    public interface Factory
        extends XSQLQuantizer.Factory<XSQLDateFieldQuantizer> {
        public XSQLDateFieldQuantizer create();

        public XSQLDateFieldQuantizer create(String format, List<DateTimeField> fields, boolean dateOnly);
    }
}
