package com.sytalin.aggregation.core.internal.sql;

import com.subx.general.data.core.api.DataType;

public class SQLStringField extends SQLField
{
	public SQLStringField(){}
	
	public SQLStringField(SQLAggregationTable table, String name, boolean primary)
	{
		super(table, name, primary);
	}
	
    @Override
	public DataType getType()
	{
		// Maps to DataType.String, whose quantizer list in Utilities holds only the identity
		// quantizer.
		return DataType.String;
	}
}
