/*
 * SQL field whose reported data type is always String; the table and name are handed to SQLField.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.subx.general.data.core.api.DataType;

public class SQLStringField extends SQLField {
    public SQLStringField() {
    }
    public SQLStringField(SQLAggregatedDataSource source,
            SQLAggregationTable table, String name) {
        super(table, name);
    }
    @Override
    public DataType getType() {
        return DataType.String;
    }
}
