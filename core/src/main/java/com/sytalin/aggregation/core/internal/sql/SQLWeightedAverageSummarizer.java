/*
 * Weighted-average summarizer for SQL queries, emitting the ratio of the weighted sum to the sum
 * of weights. The weight field comes from the constructor or from createCopy and is read back as
 * an SQLField when SQL is generated. The nested Factory builds blank instances and recognizes
 * existing ones for the plugin and summarizer lists, where Utilities registers it for numeric
 * types.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.sql.XSQLSummarizer;
import com.sytalin.aggregation.core.api.sql.XSQLWeightedAverageSummarizer;
import com.sytalin.aggregation.core.api.summarizer.AbstractWeightedAverageSummarizer;

public class SQLWeightedAverageSummarizer extends AbstractWeightedAverageSummarizer implements SQLSummarizer, XSQLWeightedAverageSummarizer
{
    /**
     * created reports whether an object came from this factory by checking its type, so any
     * SQLWeightedAverageSummarizer counts, including those not built here.
     */
    public static class Factory implements XSQLSummarizer.Factory<XSQLWeightedAverageSummarizer>
    {
        public XSQLWeightedAverageSummarizer create()
        {
            return new SQLWeightedAverageSummarizer();
        }

        public Class<? extends XSQLWeightedAverageSummarizer> getProducedType()
        {
            return SQLWeightedAverageSummarizer.class;
        }

        public String getLabel()
        {
            return Messages.getString("SQLWeightedAverageSummarizer_WeightedAverageSummarizationLabel");
        }

        public boolean created(Object object)
        {
            return object instanceof SQLWeightedAverageSummarizer;
        }        
    }
    
    /**
     * Shared instance that Utilities appends to the summarizer list for Double and Integer fields.
     */
    public static XSQLSummarizer.Factory<XSQLWeightedAverageSummarizer> cFactory = new Factory();
    
    public SQLWeightedAverageSummarizer(){}
    
    public SQLWeightedAverageSummarizer(IAggregationField weightField)
    {
        super(weightField);
    }

    /**
     * Narrows the inherited weight field to SQLField; a weight field that is not an SQLField makes
     * this cast throw ClassCastException.
     */
    @Override
    public SQLField getWeightField()
    {
        return (SQLField)super.getWeightField();
    }

    /**
     * With weight column w and value column x this yields "sum(1.0 * w * x) / sum(w)". The 1.0
     * factor makes the product non-integer, so integer columns are not truncated by integer
     * arithmetic before the division.
     */
    public String generateQuerySQL(SQLField field, String fieldName)
    {
        return "sum(1.0 * " + getWeightField().getSQL(fieldName) + " * " + field.getSQL(fieldName) + ") / sum(" + getWeightField().getSQL(fieldName) + ")";
    }

    /**
     * The field passed in becomes the weight field of the new summarizer.
     */
    @Override
    public SQLWeightedAverageSummarizer createCopy(IAggregationField field)
    {
        return new SQLWeightedAverageSummarizer(field);
    }
}
