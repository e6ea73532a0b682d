/*
 * Wraps a list of aggregation fields and forwards size, indexed access, iteration and streaming
 * straight to that list, so callers can read the fields through one small type.
 */
package com.sytalin.aggregation.ui.api;

import com.sytalin.aggregation.core.api.IAggregationField;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public class FieldList implements Iterable<IAggregationField>
    {
    final List<IAggregationField> list;

    public FieldList(List<IAggregationField> fields)
        {
        // Keeps the caller's list reference rather than a copy, so later changes to that list show
        // through this wrapper.
        list = fields;
        }

    public int size()
        {
        return list.size();
        }

    public IAggregationField get(int index)
        {
        return list.get(index);
        }

    @Override
    public Iterator<IAggregationField> iterator()
        {
        return list.iterator();
        }

    public Stream<IAggregationField> stream()
        {
        return list.stream();
        }
    }
