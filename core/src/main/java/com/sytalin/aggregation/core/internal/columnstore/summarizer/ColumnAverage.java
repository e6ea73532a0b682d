/*
 * Supplies the average aggregation for one column-store field. createSummarization wraps the
 * field's column definition in a column reference and asks the XAggregation factory for an
 * average. getResultType and getFunction report a Double result and the AVERAGE function.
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
 * ColumnAverage is a wrapper for AggregationFunction.AVERAGE.
 *
 */
public class ColumnAverage extends AbstractSummarizer implements XStandardFunctionSummarizer {

    public static XColumnSummarizer.Factory<ColumnAverage> cFactory = 
        new XColumnSummarizer.Factory<ColumnAverage>(
            Messages.getString("ColumnAverage_FactoryLabel"), //$NON-NLS-1$
            ColumnAverage.class);

    @Override
    protected String getLabelFormat() {
        return Messages.getString("ColumnAverage_Label"); //$NON-NLS-1$
    }    
    
    @Override
    public XAggregation createSummarization(IAggregationField field) {
        // The field must be a ColumnStoreField; any other IAggregationField implementation fails
        // this cast with ClassCastException.
        return XAggregation.cFactory.getAverage(XColumnReference.cFactory.create(((ColumnStoreField)field).getColumnDefinition()));
    }

    @Override
    public DataType getResultType(IAggregationField field) {
        // Double for every input type, since an average of whole numbers can be fractional; 1 and
        // 2 average to 1.5.
        return DataType.Double;
    }

    @Override
    public AggregationFunction getFunction() {
        return AggregationFunction.AVERAGE;
    }
    
}
