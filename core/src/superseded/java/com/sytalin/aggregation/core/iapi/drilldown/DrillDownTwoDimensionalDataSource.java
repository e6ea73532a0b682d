/*
 * Exposes a drill-down query's results as a two-dimensional data source. The configuration is
 * either built from a table and query fields or read back from a configuration map, and data is
 * available only once that configuration has a source. getData runs the query on first use and
 * caches the wrapped results until shutdown clears them. The inner wrapper serves one column per
 * summarized field, moves through the query results row by row, and makes each of its read methods
 * throw after dispose.
 */
package com.sytalin.aggregation.core.iapi.drilldown;

import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IQueryResults;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.ResultField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.subx.general.core.api.OperationFailedException;
import com.subx.general.core.api.context.XThreadContext;
import com.subx.general.core.api.progress.IProgressManager;
import com.subx.general.core.api.progress.ThreadProgressManager;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.Field;
import com.subx.general.data.core.api.ITwoDimensionalData;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.ITwoDimensionalDataSourceFactory;
import com.subx.general.data.core.api.TwoDimensionalDataSourceException;
import com.subx.general.data.core.api.auth.IAuthInfoContext;
import com.subx.general.data.core.iapi.TwoDimensionalDataSourceRegistry;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class DrillDownTwoDimensionalDataSource implements
		XDrillDownTwoDimensionalDataSource
{
	/**
	 * The key under which the configuration object is placed in, and read from, the maps passed to
	 * storeConfiguration and readConfiguration.
	 */
	private static final String	sConfigurationKey	= "configuration";

	private DrillDownSourceConfiguration				configuration;

	/**
	 * The cached wrapped results; marked transient, so Java serialization skips it, and getData
	 * rebuilds it after shutdown clears it.
	 */
	private transient ITwoDimensionalData				data;

	/**
	 * Has no configuration until readConfiguration supplies one, so canGetData returns false until
	 * then.
	 */
	public DrillDownTwoDimensionalDataSource()
	{
	}

	public DrillDownTwoDimensionalDataSource(IAggregationTable table,
	        XQualifierTerm qualifier, List<QuantizedField> quantizedFields,
	        List<SummarizedField> summarizedFields)
	{
		configuration = new DrillDownSourceConfiguration(qualifier,
		        quantizedFields, summarizedFields, table);
	}

	public ITwoDimensionalDataSourceFactory< ? extends ITwoDimensionalDataSource> getFactory()
	{
		return TwoDimensionalDataSourceRegistry.instance().findFactory(this);
	}

	public boolean canGetData()
	{
		// Both the configuration and its source must be present before a query can run.
		if (configuration == null || configuration.source == null)
		{
			return false;
		}
		return true;
	}

	public ITwoDimensionalData getData(IAuthInfoContext context)
	        throws TwoDimensionalDataSourceException
	{
		if (canGetData())
		{
			// The query runs only on the first call; later calls, whatever context they pass,
			// return the same cached data until shutdown.
			if (data == null)
			{
				IQueryResults<ResultField> results = runQuery();
				// Only the summarized fields become columns; the quantized fields shape the query
				// but are not exposed as columns here.
				data = new QueryResultTwoDimensionalData(
				        configuration.summarizedFields, results);
			}
			return data;
		}
		// Returns null rather than throwing when no source is configured.
		return null;
	}

	public Field[] getDescription()
	{
		// The description is a fixed pair of fields built from message keys and does not depend on
		// the configured query fields.
		return new Field[]
		{
		        new Field(
		                Messages.getString("DrillDownTwoDimensionalDataSource_Field1")), //$NON-NLS-1$
		        new Field(
		                Messages.getString("DrillDownTwoDimensionalDataSource_Field2")), //$NON-NLS-1$
		};
	}

	public ITwoDimensionalData getPreviewData() throws IOException
	{
		// Passes the authentication context taken from the current thread's context; getData does
		// not use it.
		return getData((IAuthInfoContext) XThreadContext.cInstance
		        .getContextObject(IAuthInfoContext.class));
	}

	protected IQueryResults<ResultField> runQuery()
	{
		IProgressManager consumer = ThreadProgressManager.getCurrent();
		consumer
		        .update(Messages
		                .getString("DrillDownTwoDimensionalDataSource_ProgressMsg"));
		consumer.update(-1.0);

		return configuration.getResults();
	}

	/**
	 * True only after getData has cached results that shutdown has not yet cleared; it never runs
	 * the query itself.
	 */
	public boolean hasPreviewData()
	{
		if (data != null)
		{
			return true;
		}
		return false;
	}

	public boolean isCancelable()
	{
		return false;
	}

	public boolean isUpdatable()
	{
		return false;
	}

	public void storeConfiguration(Map<String, Object> map, Object inContext)
	{
		// Stores the configuration object itself, not a copy, so the map and this source share it.
		map.put(sConfigurationKey, configuration);
	}

	public void readConfiguration(Map<String, Object> map, Object inContext)
	{
		// Replaces the configuration but keeps any cached data, so results from the previous
		// configuration are returned until shutdown.
		configuration = (DrillDownSourceConfiguration) map
		        .get(sConfigurationKey);
	}

	public void shutdown()
	{
		// Only the cache reference is dropped; the wrapped results are not disposed here.
		data = null;
	}

	private class QueryResultTwoDimensionalData implements
	        ITwoDimensionalData
	{
		/**
		 * dispose sets this to null, and assertValid uses null as the marker for disposed data.
		 */
		IQueryResults<ResultField>			resultSet;

		List< ? extends ResultField>	fields;

		public QueryResultTwoDimensionalData(
		        List< ? extends ResultField> fields,
		        IQueryResults<ResultField> resultSet)
		{
			this.fields = fields;
			this.resultSet = resultSet;
		}

		public void dispose()
		{
			resultSet.dispose();
			resultSet = null;
			fields = null;
		}

		/**
		 * Guards every read, so a call after dispose throws OperationFailedException with a
		 * localized message.
		 */
		private void assertValid() throws OperationFailedException
		{
			if (resultSet == null)
			{
				throw new OperationFailedException(
				        Messages
				                .getString("DrillDownTwoDimensionalDataSource_InvalidDataMsg")); //$NON-NLS-1$
			}
		}

		public Object getColumn(int offset)
		{
			assertValid();
			// The offset indexes the summarized field list, and that field's value is read from
			// the result set.
			return resultSet.getValue(fields.get(offset));
		}

		public int getColumnCount()
		{
			assertValid();
			return fields.size();
		}

		public String getColumnName(int column)
		{
			assertValid();
			return fields.get(column).getField().getLabel();
		}

		public int getRowCount()
		{
			assertValid();
			return resultSet.getRowCount();
		}

		public DataType getType(int column)
		{
			assertValid();
			return fields.get(column).getField().getType();
		}

		public boolean nextRecord()
		{
			assertValid();
			// Advances the shared result cursor; like rewind, this moves the position that
			// getColumn reads from.
			return resultSet.nextRow();
		}

		public void rewind()
		{
			assertValid();
			resultSet.rewind();
		}
	}

}
