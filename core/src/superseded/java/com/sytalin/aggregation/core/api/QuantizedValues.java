/*
 * Holder that pairs a list of values with a case-sensitivity flag; the list is stored and returned
 * as given, with no copy made here.
 */
package com.sytalin.aggregation.core.api;

import java.util.List;

/**
 * This class represents a quantized set of values.
 */
public class QuantizedValues
{
    final List<?> values;
    final boolean caseSensitive;

    public QuantizedValues( List<?> values, boolean caseSensitive )
    {
        this.values = values;
        this.caseSensitive = caseSensitive;
    }

    public List<?> getValues()
    {
        return values;
    }

    public boolean isCaseSensitive()
    {
        return caseSensitive;
    }
}
