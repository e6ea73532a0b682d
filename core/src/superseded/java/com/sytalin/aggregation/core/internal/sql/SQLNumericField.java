/*
 * SQL field whose reported data type is always Double; the table and name are handed to SQLField.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.subx.general.data.core.api.DataType;

public class SQLNumericField extends SQLField {
    public SQLNumericField() {
    }
    public SQLNumericField(SQLAggregatedDataSource source,
            SQLAggregationTable table, String name) {
        super(table, name);
    }
    @Override
    public DataType getType() {
        return DataType.Double;
    }
}
