/*
 * Presents the rows of an aggregation query as a read-only two-dimensional data source for
 * drill-down. A DrillDownSourceConfiguration holds the query parameters, and storeConfiguration
 * and readConfiguration move it into and out of a data source configuration under a single key.
 * getData runs the query through runQuery on first use and wraps the results in the inner
 * QueryResultTwoDimensionalData, whose columns are the summarized fields. It keeps that wrapper
 * until shutdown clears it. The wrapper passes column and row access to the query results and
 * refuses every call after it is disposed.
 */
package com.sytalin.aggregation.core.iapi.drilldown;

import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IQueryResults;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.ResultField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.subx.general.core.api.OperationFailedException;
import com.subx.general.core.api.collection.NameValuePair;
import com.subx.general.core.api.context.XThreadContext;
import com.subx.general.core.api.progress.IProgressManager;
import com.subx.general.core.api.progress.ThreadProgressManager;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.ITwoDimensionalData;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.ITwoDimensionalDataSourceFactory;
import com.subx.general.data.core.api.TwoDimensionalDataSourceException;
import com.subx.general.data.core.api.XTwoDimensionalDataSourceConfiguration;
import com.subx.general.data.core.api.auth.IAuthInfoContext;
import com.subx.general.data.core.iapi.TwoDimensionalDataSourceRegistry;

import java.io.IOException;
import java.util.List;

/**
 * This class implements a drill down data source over the results of an aggregation query
 */
public class DrillDownTwoDimensionalDataSource implements XDrillDownTwoDimensionalDataSource {

	private static final String sConfigurationKey = "configuration"; //$NON-NLS-1$
	/**
	 * This is null after the no-argument constructor until readConfiguration sets it.
	 */
	private DrillDownSourceConfiguration configuration;
	/**
	 * The cached query result is transient, so it is never persisted and is rebuilt after shutdown
	 * or deserialization.
	 */
	private transient ITwoDimensionalData data;

	public DrillDownTwoDimensionalDataSource() {
		
	}

	public DrillDownTwoDimensionalDataSource( IAggregationTable table, XQualifierTerm qualifier, List<QuantizedField> quantizedFields, List<SummarizedField> summarizedFields){
		configuration = new DrillDownSourceConfiguration(qualifier, quantizedFields, summarizedFields, table);
	}

	@SuppressWarnings("unchecked")
	@Override
	public ITwoDimensionalDataSourceFactory<? extends ITwoDimensionalDataSource> getFactory() {
		// The registry finds the factory by matching this instance, which relies on the factory's
		// created check.
		return TwoDimensionalDataSourceRegistry.instance().findFactory(this);
	}

	public boolean canGetData() {
		// A query can run only when both the configuration and its source are present.
		return configuration != null && configuration.source != null;
	}

	/**
	 * Runs the query on first use and keeps the result for later calls
	 */ 
	@Override
	public ITwoDimensionalData getData(IAuthInfoContext context) throws TwoDimensionalDataSourceException {
		if( canGetData() )
		{
			// The context argument plays no part in the query, so every caller gets the same
			// cached data once it exists.
			if ( data == null ){
				IQueryResults<ResultField> results = runQuery();
				data = new QueryResultTwoDimensionalData(this.configuration.summarizedFields, results);
			}
			return data;
		}

		// When no query can run, this returns null instead of throwing.
		return null;
	}

	@Override
	public NameValuePair[] getDescription() {
		return new NameValuePair[]{

				new NameValuePair( Messages.getString("DrillDownTwoDimensionalDataSource_Field1") ),
				new NameValuePair( Messages.getString("DrillDownTwoDimensionalDataSource_Field2") ),

			};
	}

	public ITwoDimensionalData getPreviewData() throws IOException {
		// Preview data uses the authentication context stored on the current thread and fills the
		// same cache as getData.
		return getData((IAuthInfoContext)XThreadContext.cInstance.getContextObject( IAuthInfoContext.class ) );
	}

	
	protected IQueryResults<ResultField> runQuery(){
		IProgressManager consumer = ThreadProgressManager.getCurrent();
		
		consumer.update(Messages.getString("DrillDownTwoDimensionalDataSource_ProgressMsg")); //$NON-NLS-1$

		// Progress of the query itself is indeterminate
		consumer.update( -1.0 );
	
		return configuration.getResults();
	}

	public boolean hasPreviewData() {
		// This is true only between a successful getData and the next shutdown.
		return data != null;
	}

	public boolean isCancelable() { return false; }

	/**
	 * This data is read only
	 */ 
	public boolean isUpdatable() {
		return false;
	}

	
	@Override
	public void storeConfiguration( XTwoDimensionalDataSourceConfiguration config, Object inContext) {
		// The configuration object itself is stored, and readConfiguration casts it back, so the
		// stored value must keep that type.
		config.put( sConfigurationKey, configuration);
	}

	@Override
	public void readConfiguration(XTwoDimensionalDataSourceConfiguration config, Object inContext) {
		configuration = (DrillDownSourceConfiguration) config.get( sConfigurationKey );
	}

	@Override
	public void shutdown() {
		// Clearing the cache makes the next getData run the query again.
		data = null;
	}
	
	private class QueryResultTwoDimensionalData implements ITwoDimensionalData {
		IQueryResults<ResultField> resultSet;
		/**
		 * Column i maps to fields.get(i). An index outside 0 to size-1 throws
		 * IndexOutOfBoundsException from the list.
		 */
		List<? extends ResultField> fields;

		public QueryResultTwoDimensionalData(List<? extends ResultField> fields, IQueryResults<ResultField> resultSet){
			this.fields = fields;
			this.resultSet = resultSet;
		}
		
		@Override
		public void dispose() {
			// Nulling resultSet is what makes assertValid fail on every later call.
			resultSet.dispose();
			resultSet = null;
			fields = null;
		}

		/**
		 * Fails once this data has been disposed.
		 * 
		 * @throws OperationFailedException
		 */
		private void assertValid() throws OperationFailedException
		{
			if (resultSet == null)
			{
				throw new OperationFailedException(Messages.getString("DrillDownTwoDimensionalDataSource_InvalidDataMsg"));
			}
		}	
		
		public Object getColumn(int offset) {
			assertValid();
			// The value comes from the result set's current row, so nextRecord must have
			// positioned it first.
			return resultSet.getValue(fields.get(offset));
		}

		public int getColumnCount() {
			assertValid();
			return fields.size();
		}

		@Override
		public String getColumnName(int column) {
			assertValid();
			return fields.get(column).getField().getLabel();
		}

		@Override
		public int getRowCount() {
			assertValid();
			return resultSet.getRowCount();
		}

		@Override
		public DataType getType(int column) {
			assertValid();
			return fields.get(column).getField().getType();
		}

		@Override
		public boolean nextRecord() {
			assertValid();
			return resultSet.nextRow();
		}

		public void rewind()
		{
			assertValid();
			// Rewinding lets the cached results be read again without running another query.
			resultSet.rewind();
		}

	}
}
