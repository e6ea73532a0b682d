/*
 * SQL field whose reported data type is always Integer; the table and name are handed to SQLField.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.subx.general.data.core.api.DataType;

public class SQLIntegerField extends SQLField {
    public SQLIntegerField() {
    }
    public SQLIntegerField(SQLAggregatedDataSource source,
            SQLAggregationTable table, String name) {
        super(table, name);
    }
    @Override
    public DataType getType() {
        return DataType.Integer;
    }
}
