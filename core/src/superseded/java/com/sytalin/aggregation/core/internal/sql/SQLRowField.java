/*
 * Pseudo field that counts rows: its only quantizer yields count(*) with Integer type, and it
 * offers no summarizers and no default summarizer. One static quantizer factory is shared by all
 * instances and returned both as the available list and as the default. The field's name is a
 * localized label.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.quantizer.AbstractQuantizer;
import com.subx.general.core.iapi.Printf;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.factory.GenericFactory;
import com.subx.general.data.core.api.DataType;

import java.util.Collections;
import java.util.List;

/**
 *  The row field represents the overall number of rows.
 */
public class SQLRowField extends SQLField implements IAggregationRowField {

	private static IQuantizer.Factory<Quantizer> cQuantizerFactory = new QuantizerFactory();

	public static class QuantizerFactory extends GenericFactory<Quantizer> implements IQuantizer.Factory<Quantizer> {
		public QuantizerFactory() {
			super(Quantizer.class);
		}
	}

	public static class Quantizer extends AbstractQuantizer implements SQLQuantizer {

		/**
		 * Ignores both field and alias, so the expression is the same for every table.
		 */
		public String generateQuerySQL(SQLField field, String alias) {
			return "count(*)";
		}

		@Override
		public DataType getType(IAggregationField field) {
			return DataType.Integer;
		}

		/**
		 * Always false, whereas the identity quantizer asks the dialect.
		 */
		@Override
		public boolean canAutoSummarize(IAggregationField field) {
			return false;
		}

		@Override
		public String getLabel(IAggregationField field) {
			return Messages.getString("SQLRowField_Label");
		}

		/**
		 * Puts the quantized value, for example a count of 42, into the localized label pattern.
		 */
		@Override
		public String getQuantizedValueLabel(IAggregationField field, Object value) {
			return Printf.format(Messages.getString("SQLRowField_LabelPattern"), new Object[]{value}); //$NON-NLS-1$
		}

	}

	public SQLRowField() {
	}

	public SQLRowField(SQLAggregationTable table) {
	    super(table, Messages.getString("SQLRowField_Label"));
	}

	@Override
	public List<IQuantizer.Factory<?>> getAvailableQuantizers() {
		return CollectionUtilities.singletonList(cQuantizerFactory);
	}

	@Override
	public List<ISummarizer.Factory<?>> getAvailableSummarizers() {
	    return Collections.emptyList();
	}

	@Override
    public IQuantizer.Factory<?> getDefaultQuantizer() {
		return cQuantizerFactory;
	}

	/**
	 * Null signals no default summarizer, matching the empty summarizer list above.
	 */
	@Override
    public ISummarizer.Factory<?> getDefaultSummarizer() {
	    return null;
	}

    @Override
    public DataType getType() {
        return DataType.Integer;
    }

    /**
     * Narrows the return type so callers receive a SQLRowField without casting themselves.
     */
    @Override
    public SQLRowField copyIn(SQLAggregationTable table) {
        return (SQLRowField) super.copyIn(table);
    }

}
