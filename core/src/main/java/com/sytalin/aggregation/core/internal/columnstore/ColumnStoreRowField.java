/*
 * A pseudo-field that stands for the source's rows rather than for a real column. It fixes its
 * column name and its integer type, and offers exactly one quantizer, the nested Quantizer, with
 * no summarizers. Unique values come from the data source's getRows over a start/limit window
 * instead of from a column grouping, which is why its quantizer builds no grouping. Both
 * constructors run init after the superclass constructor, so the fixed name and type replace
 * whatever the superclass left in those fields.
 */
package com.sytalin.aggregation.core.internal.columnstore;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QuantizedValues;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.api.quantizer.AbstractQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.ColumnQuantizer;
import com.subx.columnstore.api.XColumnDefinition;
import com.subx.columnstore.api.query.XGrouping;
import com.subx.general.core.iapi.factory.GenericFactory;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.Sort;

import java.util.Collections;
import java.util.List;

public class ColumnStoreRowField extends ColumnStoreField implements IAggregationRowField {
    /**
     * Hands the nested Quantizer class to GenericFactory; the one shared instance is kept in
     * cQuantizerFactory.
     */
    public static class QuantizerFactory extends GenericFactory<Quantizer> implements IQuantizer.Factory<Quantizer> {
        public QuantizerFactory() {
            super(Quantizer.class);
        }
    }
    
    /**
     * Quantizer used only with the row field: values are integers, labelled by their string form,
     * and are never auto-summarized.
     */
    public static class Quantizer extends AbstractQuantizer implements ColumnQuantizer {
        @Override
        public boolean canAutoSummarize(IAggregationField field) {
            return false;
        }

        @Override
        public String getLabel(IAggregationField field) {
            return Messages.getString("ColumnStoreRowField_FieldName");
        }

        @Override
        protected String getNonEmptyQuantizedValueLabel(IAggregationField field, Object value) {
            return value.toString();
        }

        @Override
        public XGrouping createGrouping(ColumnStoreField field, boolean summarize) {
            // No grouping is built, because the enclosing field's getUniqueValues reads rows
            // straight from the source.
            return null;
        }

        @Override
        public DataType getType(IAggregationField field) {
            return DataType.Integer;
        }

        @Override
        public IQuantizer createCopy(Sort newSort) {
            // newSort is not applied; the copy is a freshly constructed Quantizer.
            return new Quantizer();
        }

    }
    /**
     * The same instance is returned by getAvailableQuantizers and getDefaultQuantizer, so the
     * default is always the sole available choice.
     */
    private static IQuantizer.Factory<Quantizer> cQuantizerFactory = new QuantizerFactory();
    
    public ColumnStoreRowField() {
        init();
    }

    public ColumnStoreRowField(ColumnStoreAggregatedDataSource columnStoreAggregatedDataSource) {
        super(columnStoreAggregatedDataSource, null);
        init();
    }

    private void init() {
        columnName = "ALL_ROWS";
        dataType = DataType.Integer;
    }

    public String getLabel() {
        return Messages.getString("ColumnStoreRowField_FieldName");
    }

    public List<IQuantizer.Factory<?>> getAvailableQuantizers() {
        return Collections.<IQuantizer.Factory<?>>singletonList(cQuantizerFactory);
    }

    public List<ISummarizer.Factory<?>> getAvailableSummarizers() {
        return Collections.emptyList();
    }

    public IQuantizer.Factory<?> getDefaultQuantizer() {
        return cQuantizerFactory;
    }

    public ISummarizer.Factory<?> getDefaultSummarizer() {
        // Null matches the empty list from getAvailableSummarizers.
        return null;
    }

    public void getEnumerableValues(IAggregationField.ValuesCallback callback) {
        // The callback is invoked at once with an empty list, since rows offer no enumerable
        // values.
        callback.callBack(Collections.emptyList());
    }

    protected XColumnDefinition getColumn() {
        // The row field has no backing column definition.
        return null;
    }

    public QuantizedValues getUniqueValues(IQuantizer quantizer, XQualifierTerm qualifier, int start, int limit) {
        // The quantizer argument is ignored; the window is passed directly to the source's
        // getRows.
        return source.getRows(qualifier, start, limit);
    }

    public QuantizedValues getUniqueValues(IQuantizer quantizer, XQualifierTerm qualifier, int limit) {
        // Fixes start at 1: a limit of 50 becomes getUniqueValues(quantizer, qualifier, 1, 50).
        return getUniqueValues(quantizer, qualifier, 1, limit);
    }

}
