/*
 * Presents one column of a column-store-backed aggregated data source as an aggregation field. It
 * offers quantizers and summarizers chosen by data type, finds its column definition by name in
 * the source table only when first needed, and caches the column's enumerable values. A listener
 * registered on the source drops the cached column and values whenever the data refreshes. The
 * field is saved as XML through its source, column name and type, and the same three fields decide
 * equals and hashCode.
 */
package com.sytalin.aggregation.core.internal.columnstore;

import com.sytalin.aggregation.core.api.AggregatorOperationFailedException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QuantizedValues;
import com.sytalin.aggregation.core.api.XDataNavPreferences;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.AllValues;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.BinQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.ColumnQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.DateFieldQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnAverage;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnAverageDependent;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnAverageIndependent;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnCorrelation;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnCount;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnCovariance;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnCovariancePopulation;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnIntercept;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnMax;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnMin;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnPairCount;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnSlope;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnStandardDeviation;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnStandardDeviationPopulation;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnSum;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnSumProducts;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnSumSquaresDependent;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnSumSquaresIndependent;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnVariance;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnVariancePopulation;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnWeightedAverage;
import com.subx.columnstore.api.ColumnType;
import com.subx.columnstore.api.XColumnDefinition;
import com.subx.columnstore.api.column.XColumn;
import com.subx.general.core.api.xml.AbstractXMLable;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.Printf;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.collection.QuickSort;
import com.subx.general.core.iapi.xml.XMLEnumTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.core.iapi.xml.XMLStringTag;
import com.subx.general.data.core.api.DataType;
import com.subx.jdbc.core.iapi.SQLUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ColumnStoreField extends AbstractXMLable implements IAggregationField  {
	
	protected ColumnStoreAggregatedDataSource source;
	protected String columnName;
	protected DataType dataType;
	/**
	 * Not serialized; getColumn looks it up again by columnName when it is null.
	 */
	protected transient XColumnDefinition column;
	/**
	 * Clearing both caches makes the next access resolve the column again and recompute the
	 * enumerated values against the refreshed data.
	 */
	private XTwoDimensionalDataAggregatedDataSource.Listener listener = new XTwoDimensionalDataAggregatedDataSource.ListenerAdapter() {
		@Override
		public void dataDidRefresh(XTwoDimensionalDataAggregatedDataSource source) {
			column = null;
			values = null;
		}
	};
	
	public ColumnStoreField() {
	}
	
	/**
	 * A null column leaves name and type unset, which the row-field subclass relies on; the
	 * listener is attached only when a source is given.
	 */
	public ColumnStoreField( ColumnStoreAggregatedDataSource source, XColumnDefinition column ) {
		this.source = source;
		if( source != null ) {
			source.addListener( listener );
		}
		this.column = column;
		if ( column != null ) {
			this.dataType = getType( column );
			this.columnName = column.getName();
		}
	}

	@Override
	public List<IQuantizer.Factory<?>> getAvailableQuantizers() {
		// With no type the list is empty, so getDefaultQuantizer would fail on get(0).
		if ( dataType == null ) {
			return Collections.emptyList();
		}
		// Order matters because the first entry becomes the default: Double defaults to binning,
		// Integer and the date types to all values.
		switch ( dataType ) {
		case String:
			return Arrays.<IQuantizer.Factory<?>>asList( AllValues.cFactory );
		case Date:
		case DateTime:
			return Arrays.<IQuantizer.Factory<?>>asList( AllValues.cFactory, DateFieldQuantizer.cFactory );
		case Double:
			return Arrays.<IQuantizer.Factory<?>>asList( BinQuantizer.cFactory, AllValues.cFactory );
		case Integer:
			return Arrays.<IQuantizer.Factory<?>>asList( AllValues.cFactory, BinQuantizer.cFactory );
		default:
			throw new IllegalArgumentException( "Invalid type: " +dataType ); //$NON-NLS-1$
		}
	}

	@Override
	public List<ISummarizer.Factory<?>> getAvailableSummarizers() {
		if ( dataType == null ) {
			return Collections.emptyList();
		}
		// The first entry is the default summarizer: max for strings and dates, sum for the
		// numeric types.
		switch( dataType ) {
		case String:
			return Arrays.<ISummarizer.Factory<?>>asList( ColumnMax.cFactory, ColumnMin.cFactory, ColumnCount.cFactory );
		case Date:
		case DateTime:
			return Arrays.<ISummarizer.Factory<?>>asList( ColumnMax.cFactory, ColumnMin.cFactory, ColumnCount.cFactory );
		case Double:
			return Arrays.<ISummarizer.Factory<?>>asList( ColumnSum.cFactory, ColumnAverage.cFactory,
					ColumnCount.cFactory, ColumnMin.cFactory, ColumnMax.cFactory,
					ColumnVariance.cFactory, ColumnVariancePopulation.cFactory, ColumnStandardDeviation.cFactory,
					ColumnStandardDeviationPopulation.cFactory, ColumnWeightedAverage.cFactory,
					ColumnCovariance.cFactory, ColumnCovariancePopulation.cFactory, ColumnCorrelation.cFactory,
					ColumnPairCount.cFactory, ColumnSumProducts.cFactory, ColumnSumSquaresIndependent.cFactory,
					ColumnSumSquaresDependent.cFactory, ColumnAverageIndependent.cFactory, ColumnAverageDependent.cFactory,
					ColumnIntercept.cFactory, ColumnSlope.cFactory );
		case Integer:
			return Arrays.<ISummarizer.Factory<?>>asList( ColumnSum.cFactory, ColumnAverage.cFactory,
					ColumnCount.cFactory, ColumnMin.cFactory, ColumnMax.cFactory,
					ColumnVariance.cFactory, ColumnVariancePopulation.cFactory, ColumnStandardDeviation.cFactory,
					ColumnStandardDeviationPopulation.cFactory, ColumnWeightedAverage.cFactory,
					ColumnCovariance.cFactory,ColumnCovariancePopulation.cFactory, ColumnCorrelation.cFactory,
					ColumnPairCount.cFactory,ColumnSumProducts.cFactory, ColumnSumSquaresIndependent.cFactory, 
					ColumnSumSquaresDependent.cFactory, ColumnAverageIndependent.cFactory, ColumnAverageDependent.cFactory,
					ColumnIntercept.cFactory, ColumnSlope.cFactory );
		default:
			throw new IllegalArgumentException( "Invalid type: " +dataType ); //$NON-NLS-1$
		}
	}

	@Override
	public IQuantizer.Factory<?> getDefaultQuantizer() {
		return getAvailableQuantizers().get( 0 );
	}

	@Override
	public ISummarizer.Factory<?> getDefaultSummarizer() {
		return getAvailableSummarizers().get( 0 );
	}

	@Override
	public String getName() {
		return columnName;
	}

	@Override
	public String getLabel() {
		// The label is derived from the column name through SQLUtilities.unsqlify, not stored
		// separately.
		return SQLUtilities.unsqlify( getName() );
	}

	@Override
	public IAggregatedDataSource getSource() {
		return this.source;
	}

	/**
	 * The same source object serves as both the data source and the table.
	 */
	@Override
	public IAggregationTable getTable() {
		return this.source;
	}

	/**
	 * dataType is usually set by the constructor or from XML; otherwise it is resolved from the
	 * column, which throws if the column cannot be found.
	 */
	@Override
	public DataType getType() {
		if (this.dataType == null ) {
			this.dataType = getType( getColumn() );
		}
		return this.dataType;
	}
	
	/**
	 * The column store yields only Date, Integer, Double and String here, so DataType.DateTime is
	 * never produced by this mapping.
	 */
	protected DataType getType( XColumnDefinition column ) {
		switch (column.getType()) {
		case Date:
			return DataType.Date;
		case Integer:
			return DataType.Integer;
		case Double:
			return DataType.Double;
		case String:		 
			return DataType.String;
		default:
			throw new RuntimeException( "Unimplemented type in ColumnStoreField: " + getColumn().getType() ); //$NON-NLS-1$
		}
	}

	@Override
	public QuantizedValues getUniqueValues( IQuantizer quantizer, XQualifierTerm qualifier,
			int limit) {
		// The quantizer must be a ColumnQuantizer; any other kind fails with ClassCastException.
		return this.source.getUniqueValues( this, (ColumnQuantizer) quantizer, qualifier, limit );
	}

	/**
	 * get and setXMLTagValue compare tags by identity, so these exact static instances must be the
	 * ones returned from getXMLTags.
	 */
	private static final XMLTag cColumnNameTag = new XMLStringTag( "name" );
	private static final XMLTag cDataTypeTag = XMLEnumTag.create( "type", DataType.class ); //$NON-NLS-1$
	private static final XMLTag cDataSourceTag = XMLObjectTag.createGlobalObjectTag( "source", ColumnStoreAggregatedDataSource.cRegistry ); //$NON-NLS-1$

	@Override
	public List<XMLTag> getXMLTags() {
		final List<XMLTag> tags = super.getXMLTags();
		tags.add( cDataSourceTag );
		tags.add( cColumnNameTag );
		tags.add( cDataTypeTag );
		return tags;
	}

	@Override
	public Object getXMLTagValue( XMLTag tag ) {		
		if ( tag == cDataSourceTag ) {
			return source;
		}
		else if ( tag == cColumnNameTag ) {
			return this.columnName;
		}
		else if ( tag == cDataTypeTag ) {
			return this.dataType;
		}
		// Tags not listed here have no value from this class.
		return null;
	}

	@Override
	public void setXMLTagValue( XMLTag tag, Object value ) {
		if ( tag == cDataSourceTag ) {
			source = ( ColumnStoreAggregatedDataSource ) value;
			// Registering here gives fields restored from XML the same cache reset on refresh as
			// fields built by the constructor.
			source.addListener( listener );
		}
		else if ( tag == cColumnNameTag ) {
			this.columnName = ( String ) value;
		}
		else if ( tag == cDataTypeTag ) {
			this.dataType = ( DataType ) value;
		}
		else {
			super.setXMLTagValue( tag, value );
		}
	}
	
	public XColumnDefinition getColumnDefinition() {
		return getColumn();
	}
	
	/**
	 * Returns null only when getColumn is overridden to return null; the base getColumn throws
	 * instead.
	 */
	private XColumn getColumnData() {
		XColumnDefinition column = getColumn();
		return column != null ? column.getData() : null;
	}
	
	/**
	 * Cached enumerated values; null means not computed yet or cleared by the refresh listener.
	 */
	List<? extends Object> values = null;
	
	@Override
	public void getEnumerableValues( ValuesCallback callback ) {
		int limit = XDataNavPreferences.cFactory.getPreferences().getEnumeratedValuesLimit();
		// Only mapped columns are enumerated, and only once until a refresh; for other columns the
		// callback receives the current cache, which may be null.
		if ( getColumnData() instanceof XColumn.Mapped && values == null ) {
			List<? extends Object> values = CollectionUtilities.createArrayList( Arrays.asList( ( ( XColumn.Mapped ) getColumnData() ).getMap() ) );
			// Too many distinct values caches an empty list, e.g. limit 100 with 150 mapped
			// values; that cached empty list is not recomputed until the next refresh.
			if ( values.size() > limit ) {
				values = Collections.emptyList();
			}
			else {
				// Date values are converted before sorting, so the sort orders converted values
				// rather than raw stored ones.
				if( getColumn().getType() == ColumnType.Date ) {
					values = CollectionUtilities.convertToList( values, new ColumnStoreAggregatedDataSource.DateConverter() );
				}
				QuickSort.sort( values );
			}
			this.values = values;
		}
		callback.callBack( this.values );
	}
	
	/**
	 * The lookup also resets dataType from the resolved column, replacing any type read from XML.
	 */
	protected XColumnDefinition getColumn() {
		if (column == null) {
			this.column = source.getTable().getColumn(this.columnName );
			if ( column == null ) {
				throw new AggregatorOperationFailedException( Printf.format( Messages.getString("ColumnStoreField_NoColumnErrorMsg"), columnName, getTable().getLabel() ) ); //$NON-NLS-1$
			}
			dataType = getType( column );
		}
		return column;
	}

	/**
	 * Uses the same three fields as equals; the cached column and values do not affect identity.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((columnName == null) ? 0 : columnName.hashCode());
		result = prime * result + ((dataType == null) ? 0 : dataType.hashCode());
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		return result;
	}

	@Override
	public boolean equals( Object obj ) {
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		if ( getClass() != obj.getClass() )
			return false;
		final ColumnStoreField other = ( ColumnStoreField ) obj;
		if ( columnName == null ) {
			if ( other.columnName != null )
				return false;
		}
		else if ( !columnName.equals( other.columnName ) )
			return false;
		if ( dataType == null ) {
			if ( other.dataType != null )
				return false;
		}
		else if ( !dataType.equals( other.dataType ) )
			return false;
		if ( source == null ) {
			if ( other.source != null )
				return false;
		}
		else if ( !source.equals( other.source ) )
			return false;
		return true;
	}
}
