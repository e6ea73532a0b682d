/*
 * Field that always reports DataType.DateTime, whatever the column's JDBC type; table, name and
 * key flag are held by SQLField.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.subx.general.data.core.api.DataType;

public class SQLDateTimeField extends SQLField {

    public SQLDateTimeField() {
        ;
    }

    public SQLDateTimeField(SQLAggregationTable aMasterTable, String aName, boolean isPrimaryKey) {
        super(aMasterTable, aName, isPrimaryKey);

    }

    @Override
    public DataType getType() {
        return DataType.DateTime;
    }

}
