/*
 * Pairs an aggregation function with its SQL name, a call template and the SQL return type; each
 * {0} in the template stands for the column text to be filled in later.
 */
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.subx.general.data.core.api.DataType;

/**
 * Defines an SQL function
 */
public class FunctionDefinition
{
    protected AggregationFunction function;

    protected String name;

    /**
     * {0} will be replaced with the columns
     */
    protected String functionSyntax;

    protected DataType type;

    public FunctionDefinition(AggregationFunction function, String name, DataType returnType)
    {
        // Builds the default call template from the name, so a name of SUM gives the template
        // SUM({0}).
        this(function, name, name + "({0})", returnType);
    }

    public FunctionDefinition(AggregationFunction function, String name, String syntax,
            DataType returnType)
    {
        this.function = function;
        this.name = name;
        this.functionSyntax = syntax;
        this.type = returnType;
    }

    public DataType getReturnDataType()
    {
        return type;
    }

    public String getFunctionSyntax()
    {
        return functionSyntax;
    }

    public String getLabel()
    {
        // The label comes from the function's toString, not from the name field.
        return function.toString();
    }

    public String getName()
    {
        return name;
    }

    public AggregationFunction getFunction()
    {
        return function;
    }
}
