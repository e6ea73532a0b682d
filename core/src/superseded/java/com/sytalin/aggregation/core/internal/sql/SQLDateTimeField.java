/*
 * Field whose type is always DataType.DateTime; SQLField supplies naming, SQL generation and the
 * quantizer and summarizer lists that this type selects.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.subx.general.data.core.api.DataType;

public class SQLDateTimeField
        extends SQLField {

    public SQLDateTimeField() {
        super();
    } //  constructor

    public SQLDateTimeField(SQLAggregatedDataSource source, SQLAggregationTable table, String name) {
        super(table, name);
    } //  constructor

    public DataType getType() {
        return DataType.DateTime;
    } //  getType()
}
