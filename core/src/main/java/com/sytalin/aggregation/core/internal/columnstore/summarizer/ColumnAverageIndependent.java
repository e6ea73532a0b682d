/*
 * Builds a two-column average-independent aggregation from the summarized field and an argument
 * field held by the base class. That argument field is bound by the one-argument constructor or
 * createCopy, and getArgumentType labels it Dependent.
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
 * ColumnAverageIndependent wraps the column store's average-independent aggregation.
 *
 */
public class ColumnAverageIndependent extends AbstractStatisticalSummarizer implements XColumnStatisticalSummarizer {

    public static XColumnStatisticalSummarizer.Factory<ColumnAverageIndependent> cFactory = 
        new XColumnStatisticalSummarizer.Factory<ColumnAverageIndependent>(Messages.getString("ColumnAverageIndependent_FactoryLabel"), //$NON-NLS-1$
            ColumnAverageIndependent.class);

    /**
     * Binds no argument field. createSummarization reads getArgumentField, so createCopy must
     * supply one before this instance is summarized.
     */
    public ColumnAverageIndependent() {
        super();
    }
    
    public ColumnAverageIndependent(IAggregationField xField) {
        super(xField);
    }
    
	@Override
    public XAggregation createSummarization(IAggregationField yField) {
        // Both fields must be ColumnStoreField instances; the summarized field goes first and the
        // argument field second.
        return XAggregation.cFactory.getAverageIndependent(XColumnReference.cFactory.create(((ColumnStoreField)yField).getColumnDefinition()),
            XColumnReference.cFactory.create(((ColumnStoreField)getArgumentField()).getColumnDefinition()));
    }

    @Override
    public String getLabelFormat() {
        return Messages.getString("ColumnAverageIndependent_Label"); //$NON-NLS-1$
    }

    @Override
    public ColumnAverageIndependent createCopy(IAggregationField independentField) {
        return new ColumnAverageIndependent(independentField);
    }

    @Override
    public String getName() {
        return Messages.getString("ColumnAverageIndependent_Name");
    }

    @Override
    public IStatisticalSummarizer.ArgumentType getArgumentType() {
        // Labels the argument field Dependent, the reverse of ColumnAverageDependent, while the
        // column order passed to the store is the same in both.
        return ArgumentType.Dependent;
    }

}
