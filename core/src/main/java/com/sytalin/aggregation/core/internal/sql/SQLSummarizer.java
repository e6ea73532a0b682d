/*
 * Summarizer that can write itself as an SQL expression over a field. Identity applies no
 * aggregate function and passes the field's own SQL through with the field's own result type.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.sql.XSQLSummarizer;
import com.sytalin.aggregation.core.api.summarizer.AbstractSummarizer;
import com.subx.general.core.api.plugin.IPluginReferencable;
import com.subx.general.data.core.api.DataType;

public interface SQLSummarizer extends XSQLSummarizer, IPluginReferencable
{
	String generateQuerySQL(SQLField field, String fieldName);
	
	/**
	 * Its label format is the bare placeholder "{0}", adding no text of its own to the label.
	 */
	public static class Identity extends AbstractSummarizer implements SQLSummarizer
	{
		@Override
		protected String getLabelFormat()
		{
			return "{0}";
		}

        public DataType getResultType(IAggregationField field)
		{
			return field.getType();
		}

        public String generateQuerySQL(SQLField field, String fieldName)
        {
        	// No aggregate function is wrapped around the field, so for column x the query uses
        	// x's SQL expression as is.
        	return field.getSQL(fieldName);
        }
        
        @Override
        public SQLSummarizer.Identity clone()
        {
        	return (SQLSummarizer.Identity)super.clone();
        }
	}
}
