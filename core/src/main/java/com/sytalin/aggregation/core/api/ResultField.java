/*
 * Abstract query field whose subclasses also supply a display label.
 */
package com.sytalin.aggregation.core.api;

public abstract class ResultField extends QueryField
{
    protected ResultField()
    {
    }

    protected ResultField( IAggregationField field )
    {
        super( field );
    }
    
    public abstract String getLabel();
}
