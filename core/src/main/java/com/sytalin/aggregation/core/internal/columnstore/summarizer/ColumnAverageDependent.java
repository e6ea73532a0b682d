/*
 * Builds a two-column average-dependent aggregation. The summarized field arrives in
 * createSummarization, while a second, argument field is held by the base class, bound through the
 * one-argument constructor or createCopy. getArgumentType labels that argument field Independent.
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
 * ColumnAverageDependent wraps the column store's average-dependent aggregation.
 *
 */
public class ColumnAverageDependent extends AbstractStatisticalSummarizer implements XColumnStatisticalSummarizer {

    public static XColumnStatisticalSummarizer.Factory<ColumnAverageDependent> cFactory = 
        new XColumnStatisticalSummarizer.Factory<ColumnAverageDependent>(Messages.getString("ColumnAverageDependent_FactoryLabel"), //$NON-NLS-1$
            ColumnAverageDependent.class);

    /**
     * Binds no argument field. createSummarization reads getArgumentField, so an instance made
     * here needs createCopy to supply that field first.
     */
    public ColumnAverageDependent() {
        super();
    }
    
    public ColumnAverageDependent(IAggregationField xField) {
        super(xField);
    }
    
	@Override
    public XAggregation createSummarization(IAggregationField yField) {
        // Both fields must be ColumnStoreField instances. The summarized field is the first column
        // reference and the argument field the second; swapping them changes which column is
        // averaged against which.
        return XAggregation.cFactory.getAverageDependent(XColumnReference.cFactory.create(((ColumnStoreField)yField).getColumnDefinition()),
            XColumnReference.cFactory.create(((ColumnStoreField)getArgumentField()).getColumnDefinition()));
    }

    @Override
    public String getLabelFormat() {
        return Messages.getString("ColumnAverageDependent_Label"); //$NON-NLS-1$
    }

    @Override
    public IStatisticalSummarizer.ArgumentType getArgumentType() {
        return ArgumentType.Independent;
    }

    @Override
    public ColumnAverageDependent createCopy(IAggregationField independentField) {
        return new ColumnAverageDependent(independentField);
    }

    @Override
    public String getName() {
        return Messages.getString("ColumnAverageDependent_Name");
    }

}
