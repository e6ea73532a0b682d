/*
 * Weighted average computed in SQL as the sum of weight times value over the sum of weight. The
 * weight field is fixed at construction. The static factory makes instances without a weight
 * field, and createCopy returns a new summarizer bound to another weight field.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.sql.XSQLSummarizer;
import com.sytalin.aggregation.core.api.sql.XSQLWeightedAverageSummarizer;
import com.sytalin.aggregation.core.api.summarizer.AbstractWeightedAverageSummarizer;

public class SQLWeightedAverageSummarizer extends AbstractWeightedAverageSummarizer implements SQLSummarizer, XSQLWeightedAverageSummarizer {
    /**
     * created() uses instanceof, so subclasses also match, unlike the exact class checks in the
     * other factories.
     */
    public static XSQLSummarizer.Factory<XSQLWeightedAverageSummarizer> cFactory = new XSQLSummarizer.Factory<XSQLWeightedAverageSummarizer>() {
        public XSQLWeightedAverageSummarizer create() {
            return new SQLWeightedAverageSummarizer();
        }
        public boolean created(Object object) {
            return object instanceof SQLWeightedAverageSummarizer;
        }
        public Class<? extends XSQLWeightedAverageSummarizer> getProducedType() {
            return SQLWeightedAverageSummarizer.class;
        }
        public String getLabel() {
            return Messages.getString("SQLWeightedAverageSummarizer_WeightedAverageSummarizationLabel"); //$NON-NLS-1$
        }
    };
    public SQLWeightedAverageSummarizer() {
    }
    public SQLWeightedAverageSummarizer(IAggregationField field) {
        super(field);
    }
    /**
     * The cast fails when the weight field is an IAggregationField that is not a SQLField.
     */
    @Override
    public SQLField getWeightField() {
        return (SQLField) super.getWeightField();
    }
    /**
     * If getSQL gives t.w for the weight and t.v for the field, the result is "sum(t.w * t.v) /
     * sum(t.w)"; the weight field must be set first.
     */
    public String generateQuerySQL(SQLField field, String alias) {
        return new StringBuilder("sum(") //$NON-NLS-1$
            .append(getWeightField().getSQL(alias))
            .append(" * ") //$NON-NLS-1$
            .append(field.getSQL(alias))
            .append(") / sum(") //$NON-NLS-1$
            .append(getWeightField().getSQL(alias))
            .append(")").toString(); //$NON-NLS-1$
    }
    @Override
    public SQLWeightedAverageSummarizer createCopy(IAggregationField weightField) {
        return new SQLWeightedAverageSummarizer(weightField);
    }
}
