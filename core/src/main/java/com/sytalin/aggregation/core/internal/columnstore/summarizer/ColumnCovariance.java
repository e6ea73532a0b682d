/*
 * Computes covariance between the summarized field and an argument field held by the base class.
 * That field is bound by the one-argument constructor or createCopy. createSummarization passes
 * both as column references to the store's covariance aggregation, and getArgumentType marks the
 * pair Unrelated.
 */
package com.sytalin.aggregation.core.internal.columnstore.summarizer;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IStatisticalSummarizer;
import com.sytalin.aggregation.core.api.columnstore.XColumnStatisticalSummarizer;
import com.sytalin.aggregation.core.api.summarizer.AbstractStatisticalSummarizer;
import com.sytalin.aggregation.core.internal.columnstore.ColumnStoreField;
import com.subx.columnstore.api.query.aggregation.XAggregation;
import com.subx.columnstore.api.query.scalar.XColumnReference;

/**
 * ColumnCovariance wraps the column store's covariance aggregation.
 *
 */
public class ColumnCovariance extends AbstractStatisticalSummarizer implements XColumnStatisticalSummarizer {

    public static XColumnStatisticalSummarizer.Factory<ColumnCovariance> cFactory = 
        new XColumnStatisticalSummarizer.Factory<ColumnCovariance>(Messages.getString("ColumnCovariance_FactoryLabel"), //$NON-NLS-1$
            ColumnCovariance.class);

    /**
     * Binds no argument field; createCopy supplies one before createSummarization reads
     * getArgumentField.
     */
    public ColumnCovariance() {
        super();
    }
    
    public ColumnCovariance(IAggregationField xField) {
        super(xField);
    }

    @Override
    public XAggregation createSummarization(IAggregationField yField) {
        // Both fields must be ColumnStoreField instances. The summarized field goes first and the
        // argument field second; covariance is symmetric in its two inputs.
        return XAggregation.cFactory.getCovariance(XColumnReference.cFactory.create(((ColumnStoreField)yField).getColumnDefinition()),
            XColumnReference.cFactory.create(((ColumnStoreField)getArgumentField()).getColumnDefinition()));
    }

    @Override
    public ColumnCovariance createCopy(IAggregationField independentField) {
        return new ColumnCovariance(independentField);
    }
    
    @Override
    public String getLabelFormat() {
        return Messages.getString("ColumnCovariance_Label"); //$NON-NLS-1$
    }
    
    @Override
    public String getName() {
        return Messages.getString("ColumnCovariance_Name");
    }

    @Override
    public IStatisticalSummarizer.ArgumentType getArgumentType() {
        // Unrelated: neither column is cast as dependent or independent.
        return ArgumentType.Unrelated;
    }

}
