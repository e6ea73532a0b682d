/*
 * Computes the correlation between the summarized field and an argument field held by the base
 * class. createSummarization turns both into column references for the store's correlation
 * aggregation. Besides its two-field role, the class implements XStandardFunctionSummarizer and
 * reports CORRELATION through getFunction. getArgumentType marks the pair Unrelated.
 */
package com.sytalin.aggregation.core.internal.columnstore.summarizer;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IStatisticalSummarizer;
import com.sytalin.aggregation.core.api.columnstore.XColumnStatisticalSummarizer;
import com.sytalin.aggregation.core.api.columnstore.XStandardFunctionSummarizer;
import com.sytalin.aggregation.core.api.summarizer.AbstractStatisticalSummarizer;
import com.sytalin.aggregation.core.internal.columnstore.ColumnStoreField;
import com.subx.columnstore.api.query.aggregation.XAggregation;
import com.subx.columnstore.api.query.scalar.XColumnReference;

/**
 * ColumnCorrelation is a wrapper for AggregationFunction.CORRELATION.
 *
 */
public class ColumnCorrelation extends AbstractStatisticalSummarizer implements XStandardFunctionSummarizer {

    public static XColumnStatisticalSummarizer.Factory<ColumnCorrelation> cFactory = 
        new XColumnStatisticalSummarizer.Factory<ColumnCorrelation>(Messages.getString("ColumnCorrelation_FactoryLabel"), //$NON-NLS-1$
            ColumnCorrelation.class);

    /**
     * Binds no argument field; createCopy supplies one, since createSummarization reads
     * getArgumentField.
     */
    public ColumnCorrelation() {
        super();
    }
    
    public ColumnCorrelation(IAggregationField xField) {
        super(xField);
    }

	@Override
    public XAggregation createSummarization(IAggregationField yField) {
        // Both fields must be ColumnStoreField instances. The summarized field goes first and the
        // argument field second, though correlation is symmetric, so swapping them gives the same
        // value.
        return XAggregation.cFactory.getCorrelation(XColumnReference.cFactory.create(((ColumnStoreField)yField).getColumnDefinition()),
            XColumnReference.cFactory.create(((ColumnStoreField)getArgumentField()).getColumnDefinition()));
    }

    @Override
    public String getLabelFormat() {
        return Messages.getString("ColumnCorrelation_Label"); //$NON-NLS-1$
    }

    @Override
    public ColumnCorrelation createCopy(IAggregationField independentField) {
        return new ColumnCorrelation(independentField);
    }

    @Override
    public String getName() {
        return Messages.getString("ColumnCorrelation_Name");
    }

    @Override
    public IStatisticalSummarizer.ArgumentType getArgumentType() {
        // Unrelated: neither column is cast as the dependent or the independent variable.
        return ArgumentType.Unrelated;
    }

    @Override
    public AggregationFunction getFunction() {
        return AggregationFunction.CORRELATION;
    }

}
