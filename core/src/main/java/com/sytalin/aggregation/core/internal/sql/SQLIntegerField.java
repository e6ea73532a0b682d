/*
 * Concrete SQLField that reports its values as integers; all other behavior comes from SQLField.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.subx.general.data.core.api.DataType;

public class SQLIntegerField extends SQLField
{
    public SQLIntegerField()
    {
        // For serialization
    }

    public SQLIntegerField(SQLAggregationTable table, String name, boolean isPrimaryKey)
    {
        super(table, name, isPrimaryKey);
    }

    @Override
    public DataType getType()
    {
        return DataType.Integer;
    }
}
