/*
 * Pseudo-field that counts rows of an SQL aggregation table instead of reading a column. Its only
 * quantizer emits count(*) and reports Integer results, and it offers no summarizers, so row
 * counts can be grouped on but not aggregated further. Requests for unique values go to the owning
 * source's getRowValues, which starts from the first value when no offset is given.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QuantizedValues;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.api.quantizer.AbstractQuantizer;
import com.subx.general.core.iapi.factory.GenericFactory;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.Sort;

import java.util.Collections;
import java.util.List;

public class SQLRowField extends SQLField implements IAggregationRowField
{
	/**
	 * Quantizer that turns the row field into a count(*) expression; the field and column name
	 * passed in are not used.
	 */
	public static class Quantizer extends AbstractQuantizer implements SQLQuantizer
	{
		public String generateQuerySQL(SQLField field, String fieldName)
		{
			return "count(*)";
		}

		public DataType getType(IAggregationField field)
		{
			return DataType.Integer;
		}

		public boolean canAutoSummarize(IAggregationField field)
		{
			return false;
		}

		public String getLabel(IAggregationField field)
		{
			return Messages.getString("SQLRowField_Label");
		}
		
		/**
		 * Non-empty quantized values are labelled by their toString form, so a count of 42 shows
		 * as "42".
		 */
		@Override
		protected String getNonEmptyQuantizedValueLabel(IAggregationField field, Object value)
		{
			return value.toString();
		}

        /**
         * The requested sort is ignored; a copy is simply a fresh Quantizer, since the quantizer
         * holds no settings of its own.
         */
        @Override
        public IQuantizer createCopy(Sort newSort)
        {
            return new Quantizer();
        }
	}
	
	public static class QuantizerFactory extends GenericFactory<Quantizer> implements IQuantizer.Factory<Quantizer>
	{
		public QuantizerFactory()
		{
			super(Quantizer.class);
		}     
	}
	
	/**
	 * One factory instance shared by every row field; it is both the only available quantizer and
	 * the default one.
	 */
	private static IQuantizer.Factory<Quantizer> cQuantizerFactory = new QuantizerFactory();

	
	public SQLRowField(){}
	
	public SQLRowField(SQLAggregationTable table)
	{
		// The field's name is the same localized label the quantizer shows, and a row field is
		// never primary.
		super(table, Messages.getString("SQLRowField_Label"), false);
	}

    @Override
	public List<IQuantizer.Factory<?>> getAvailableQuantizers()
	{
		return Collections.<IQuantizer.Factory<?>>singletonList(cQuantizerFactory);
	}

    /**
     * An empty list, paired with the null default summarizer below, means callers get no way to
     * summarize row counts.
     */
    @Override
	public List<ISummarizer.Factory<?>> getAvailableSummarizers()
	{
		return Collections.emptyList();
	}

	@Override
	public IQuantizer.Factory<?> getDefaultQuantizer()
	{
		return cQuantizerFactory;
	}

    @Override
	public ISummarizer.Factory<?> getDefaultSummarizer()
	{
		return null;
	}

    @Override
	public DataType getType()
	{
		return DataType.Integer;
	}

    @Override
    public SQLRowField copyIn(SQLAggregationTable table)
    {
        return (SQLRowField)super.copyIn(table);
    }

    @Override
    public QuantizedValues getUniqueValues(IQuantizer quantizer, XQualifierTerm qualifier, int maxNumberOfValues)
    {
        // Starts at the first value, so this overload matches the four-argument form called with a
        // firstValue of 1.
        return getUniqueValues(quantizer, qualifier, 1, maxNumberOfValues);
    }

    @Override
    public QuantizedValues getUniqueValues(IQuantizer quantizer, XQualifierTerm qualifier, int firstValue, int maxNumberOfValues)
    {
        return getSource().getRowValues(this, quantizer, qualifier, firstValue, maxNumberOfValues);
    }
}
