/*
 * Supplies the first-value aggregation for one column-store field. The field's column definition
 * becomes a column reference passed to the XAggregation factory's first aggregation. The result
 * type follows the field, and getFunction reports FIRST.
 */
package com.sytalin.aggregation.core.internal.columnstore.summarizer;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.columnstore.XColumnSummarizer;
import com.sytalin.aggregation.core.api.columnstore.XStandardFunctionSummarizer;
import com.sytalin.aggregation.core.api.summarizer.AbstractSummarizer;
import com.sytalin.aggregation.core.internal.columnstore.ColumnStoreField;
import com.subx.columnstore.api.query.aggregation.XAggregation;
import com.subx.columnstore.api.query.scalar.XColumnReference;
import com.subx.general.data.core.api.DataType;

/**
 * First class returns the first value aggregated during aggregation. e.g.:
 * when summarizing Name, the first name that is found in the data.
 *
 */
public class ColumnFirst extends AbstractSummarizer implements XStandardFunctionSummarizer {

    public static XColumnSummarizer.Factory<ColumnFirst> cFactory = 
        new XColumnSummarizer.Factory<ColumnFirst>(
            Messages.getString("ColumnFirst.FirstLabel"), //$NON-NLS-1$
            ColumnFirst.class);

    @Override
    public String getLabelFormat() {
        return Messages.getString("ColumnFirst.FirstLabelFormat"); //$NON-NLS-1$
    }    
    
    @Override
    public XAggregation createSummarization(IAggregationField field) {
        // The field must be a ColumnStoreField, or this cast throws ClassCastException.
        return XAggregation.cFactory.getFirst(XColumnReference.cFactory.create(((ColumnStoreField)field).getColumnDefinition()));
    }

    @Override
    public DataType getResultType(IAggregationField field) {
        // Returns the field's own type, since the result is one of its values rather than a
        // computed number; a String field yields a String.
        return field.getType();
    }

    @Override
    public AggregationFunction getFunction() {
        return AggregationFunction.FIRST;
    }
    
}
