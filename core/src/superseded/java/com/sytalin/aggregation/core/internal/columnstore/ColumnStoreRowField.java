/*
 * Defines a pseudo-field named ALL_ROWS, typed Integer, that stands for every row rather than a
 * column. It has no column definition, no summarizers and no enumerable values, and its single
 * quantizer labels values with a message pattern and builds no grouping. Both constructors call
 * init to fix the name and type, because the superclass constructor is given no column to take
 * them from.
 */
package com.sytalin.aggregation.core.internal.columnstore;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.quantizer.AbstractQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.ColumnQuantizer;
import com.subx.columnstore.api.XColumnDefinition;
import com.subx.columnstore.api.query.XGrouping;
import com.subx.general.core.iapi.Printf;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.factory.GenericFactory;
import com.subx.general.data.core.api.DataType;

import java.util.Collections;
import java.util.List;

public class ColumnStoreRowField extends ColumnStoreField implements IAggregationRowField {
	
	public ColumnStoreRowField() {
		init();
	}

	public ColumnStoreRowField(ColumnStoreAggregatedDataSource source) {
		// Passing a null column keeps the superclass from setting name and type, which init
		// supplies; the source listener is still registered.
		super(source, null);
		init();
	}
	
	private void init() {
		this.columnName = "ALL_ROWS"; //$NON-NLS-1$
		this.dataType = DataType.Integer;		
	}

	@Override
	public String getLabel() {
		return Messages.getString("ColumnStoreRowField_FieldName"); //$NON-NLS-1$
	}

	@Override
	public List<IQuantizer.Factory<?>> getAvailableQuantizers() {
		return CollectionUtilities.singletonList( (IQuantizer.Factory<?>) cQuantizerFactory );
	}

	@Override
	public List<ISummarizer.Factory<?>> getAvailableSummarizers() {
		return Collections.emptyList();
	}

	@Override
	public IQuantizer.Factory<?> getDefaultQuantizer() {
		return cQuantizerFactory;
	}

	@Override
	public ISummarizer.Factory<?> getDefaultSummarizer() {
		return null;
	}
	
	@Override
	public void getEnumerableValues( ValuesCallback callback ) {
		callback.callBack( Collections.emptyList() );
	}

	@Override
	protected XColumnDefinition getColumn() {
		return null;
	}
	
	/**
	 * One factory is shared by every row field and is both the only available quantizer and the
	 * default.
	 */
	private static IQuantizer.Factory<Quantizer> cQuantizerFactory = new QuantizerFactory();
	
	public static class QuantizerFactory extends GenericFactory<Quantizer> implements IQuantizer.Factory<Quantizer> {
		
		public QuantizerFactory() {
			super(Quantizer.class);
		}
	}
	
	public static class Quantizer extends AbstractQuantizer implements ColumnQuantizer {

		@Override
		public boolean canAutoSummarize( IAggregationField field ) {
			// Always false for this quantizer, whatever field is given.
			return false;
		}

		@Override
		public String getLabel( IAggregationField field ) {
			return Messages.getString("ColumnStoreRowField_FieldName"); //$NON-NLS-1$
		}

		@Override
		public String getQuantizedValueLabel( IAggregationField field, Object value ) {
			// The quantized value is formatted into the ColumnStoreRowField_LabelPattern message.
			return Printf.format( Messages.getString("ColumnStoreRowField_LabelPattern"), value); //$NON-NLS-1$
		}

		@Override
		public XGrouping createGrouping( ColumnStoreField field, boolean summarize ) {
			return null;
		}

		@Override
		public DataType getType( IAggregationField field ) {
			return DataType.Integer;
		}
	}
	
}
