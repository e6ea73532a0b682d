/*
 * Computes population covariance between the summarized field and an argument field held by the
 * base class. It uses the store's getCovarianceP aggregation, and its message keys carry the
 * ColumnCovarianceP prefix, not the class name. The argument field is bound through the
 * one-argument constructor or createCopy.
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
 * ColumnCovariancePopulation wraps the column store's population covariance aggregation.
 *
 */
public class ColumnCovariancePopulation extends AbstractStatisticalSummarizer implements XColumnStatisticalSummarizer {

    public static XColumnStatisticalSummarizer.Factory<ColumnCovariancePopulation> cFactory = 
        new XColumnStatisticalSummarizer.Factory<ColumnCovariancePopulation>(Messages.getString("ColumnCovariancePopulation_FactoryLabel"), //$NON-NLS-1$
            ColumnCovariancePopulation.class);
    
    /**
     * Binds no argument field; createCopy supplies one before createSummarization reads
     * getArgumentField.
     */
    public ColumnCovariancePopulation() {
        super();
    }
    
    public ColumnCovariancePopulation(IAggregationField xField) {
        super(xField);
    }

    @Override
    public XAggregation createSummarization(IAggregationField yField) {
        // Both fields must be ColumnStoreField instances; the summarized field goes first and the
        // argument field second.
        return XAggregation.cFactory.getCovarianceP(XColumnReference.cFactory.create(((ColumnStoreField)yField).getColumnDefinition()),
            XColumnReference.cFactory.create(((ColumnStoreField)getArgumentField()).getColumnDefinition()));
    }

    @Override
    public String getLabelFormat() {
        // This key uses the shortened ColumnCovarianceP prefix, as does getName, so bundle entries
        // must match that prefix.
        return Messages.getString("ColumnCovarianceP_Label");
    }

    @Override
    public ColumnCovariancePopulation createCopy(IAggregationField independentField) {
        return new ColumnCovariancePopulation(independentField);
    }

    @Override
    public String getName() {
        return Messages.getString("ColumnCovarianceP_Name");
    }

    @Override
    public IStatisticalSummarizer.ArgumentType getArgumentType() {
    	return ArgumentType.Unrelated;
    }

}
