/*
 * Supplies the count aggregation for one column-store field. The field's column definition becomes
 * a column reference handed to the XAggregation factory's count. getResultType and getFunction
 * report Integer and COUNT.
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
 * ColumnCount is a wrapper for AggregationFunction.COUNT.
 *
 */
public class ColumnCount extends AbstractSummarizer implements XStandardFunctionSummarizer {

    public static XColumnSummarizer.Factory<ColumnCount> cFactory = 
        new XColumnSummarizer.Factory<ColumnCount>(
            Messages.getString("ColumnCount_FactoryLabel"), //$NON-NLS-1$
            ColumnCount.class);

    @Override
    public String getLabelFormat() {
        return Messages.getString("ColumnCount_Label"); //$NON-NLS-1$
    }
    
    @Override
    public XAggregation createSummarization(IAggregationField field) {
        // The field must be a ColumnStoreField, or this cast throws ClassCastException.
        return XAggregation.cFactory.getCount(XColumnReference.cFactory.create(((ColumnStoreField)field).getColumnDefinition()));
    }

    @Override
    public DataType getResultType(IAggregationField field) {
        // A count is a whole number, so the result is Integer whatever the column's own type.
        return DataType.Integer;
    }

    @Override
    public AggregationFunction getFunction() {
        return AggregationFunction.COUNT;
    }
    
}
