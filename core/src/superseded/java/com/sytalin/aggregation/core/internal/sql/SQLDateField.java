/*
 * Field whose type is always DataType.Date; naming, SQL generation and the quantizer and
 * summarizer lists that this type selects all come from SQLField.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.subx.general.data.core.api.DataType;

public class SQLDateField
        extends SQLField {

    public SQLDateField() {
        super();
    } //  constructor

    public SQLDateField(SQLAggregatedDataSource source, SQLAggregationTable table, String name) {
        super(table, name);
    } //  constructor

    public DataType getType() {
        return DataType.Date;
    } //  getType()
}
