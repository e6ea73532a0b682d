/*
 * Describes an SQL aggregate function offered for a field: a display label, a name, a call pattern
 * with a {0} placeholder for the argument, and the result data type.
 */
package com.sytalin.aggregation.core.api.sql;

import com.subx.general.data.core.api.DataType;

public class FunctionDefinition
{
	protected DataType				type;
	protected String				label;
	protected String				functionSyntax;
	protected String				name;
	
	public FunctionDefinition(String label, String name, DataType returnType)
	{
		// The default pattern wraps the argument in a call, so the name "sum" gives "sum({0})".
		this(label, name, name + "({0})", returnType);
	}
	
	public FunctionDefinition(String label, String name, String syntax, DataType returnType)
	{
		this.label = label;
		this.name = name;
		functionSyntax = syntax;
		type = returnType;
	}
	
	public DataType getReturnDataType() { return type; }
	
	public String getFunctionSyntax() { return functionSyntax; }
	
	public String getLabel() { return label; }

	public String getName() { return name; }
	
}
