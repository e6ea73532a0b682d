/*
 * Exposes a two-dimensional data source as an aggregation data source by loading its data into a
 * column-store table on disk and answering grouped, summarized and row queries against that table.
 * The source itself is not held: its configuration is kept, and a fresh source is rebuilt from it
 * whenever data, export or URL checks are needed. On first use getColumnStoreTable either builds
 * the table from the source's data or opens an existing table directory, and getAvailableFields
 * derives one field per column from it. getGroupedValues and query turn quantized and summarized
 * fields into groupings and expressions, compile qualifier terms with compileQualifier, run the
 * table query, and map column-store dates back to java.util.Date. Changing the source or
 * refreshing clears the cached table and fields under the instance lock, so the next access
 * reloads them.
 */
package com.sytalin.aggregation.core.internal.columnstore;

import com.sytalin.aggregation.core.api.AbstractAggregatedDataSource;
import com.sytalin.aggregation.core.api.AggregatorConnectionException;
import com.sytalin.aggregation.core.api.AggregatorTooManyRowsException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IQueryResults;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.QuantizedValues;
import com.sytalin.aggregation.core.api.QueryField;
import com.sytalin.aggregation.core.api.ResultField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.columnstore.IColumnStoreCacheManager;
import com.sytalin.aggregation.core.api.columnstore.XColumnSummarizer;
import com.sytalin.aggregation.core.api.qualifier.AggregationQualifierComparators;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XGroupingTerm;
import com.sytalin.aggregation.core.api.qualifier.XLogicalQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierExpression;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.iapi.AggregationUtils;
import com.sytalin.aggregation.core.iapi.ConsecutiveIntegerList;
import com.sytalin.aggregation.core.internal.Plugin;
import com.sytalin.aggregation.core.internal.PrimaryKeyLabelQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.ColumnQuantizer;
import com.subx.columnstore.api.SimpleDate;
import com.subx.columnstore.api.SimpleDateTime;
import com.subx.columnstore.api.XColumnDefinition;
import com.subx.columnstore.api.XTable;
import com.subx.columnstore.api.query.XConstant;
import com.subx.columnstore.api.query.XExpression;
import com.subx.columnstore.api.query.XGrouping;
import com.subx.columnstore.api.query.XQueryResults;
import com.subx.columnstore.api.query.scalar.XBetween;
import com.subx.columnstore.api.query.scalar.XBoolean;
import com.subx.columnstore.api.query.scalar.XColumnReference;
import com.subx.columnstore.api.query.scalar.XComparator;
import com.subx.columnstore.api.query.scalar.XIn;
import com.subx.columnstore.api.query.scalar.XIsNull;
import com.subx.columnstore.api.query.scalar.XLike;
import com.subx.columnstore.api.query.scalar.XLogical;
import com.subx.columnstore.api.query.scalar.XNot;
import com.subx.columnstore.internal.Table;
import com.subx.general.core.api.change.NotifyChange;
import com.subx.general.core.api.change.ValueChange;
import com.subx.general.core.api.collection.NameValuePair;
import com.subx.general.core.api.numberformat.LocaleResolver;
import com.subx.general.core.api.plugin.ConfigurationScope;
import com.subx.general.core.api.preferences.IConfiguration;
import com.subx.general.core.api.progress.TaskProgress;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.subx.general.core.iapi.XCloneContext;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.collection.SubxArrayList;
import com.subx.general.core.iapi.collection.SubxList;
import com.subx.general.core.iapi.logging.StaticLoggerFactory;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.core.iapi.util.StringUtilities;
import com.subx.general.core.iapi.xml.XMLException;
import com.subx.general.core.iapi.xml.XMLLongTag;
import com.subx.general.core.iapi.xml.XMLMapTag;
import com.subx.general.core.iapi.xml.XMLStringTag;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.IField;
import com.subx.general.data.core.api.ITwoDimensionalData;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.ITwoDimensionalDataSourceFactory;
import com.subx.general.data.core.api.IUrlBasedDataSource;
import com.subx.general.data.core.api.TwoDimensionalDataSourceException;
import com.subx.general.data.core.api.XTwoDimensionalDataSourceConfiguration;
import com.subx.general.data.core.api.qualifier.BasicQualifierComparators;
import com.subx.general.data.core.api.qualifier.LogicalOperator;
import com.subx.general.data.core.api.qualifier.QualifierComparator;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

public class ColumnStoreAggregatedDataSource extends AbstractAggregatedDataSource implements XTwoDimensionalDataAggregatedDataSource
{
	/**
	 * Creating with only a source passes a null table name, so getDirectory places the table in
	 * the cache manager's directory for the configuration instead of under the storage root.
	 */
	public static class Factory implements XTwoDimensionalDataAggregatedDataSource.Factory
	{
		@Override
		public XTwoDimensionalDataAggregatedDataSource create(ITwoDimensionalDataSource dataSource)
		{
			return create(null, dataSource);
		}

		@Override
		public XTwoDimensionalDataAggregatedDataSource create(String tableName, ITwoDimensionalDataSource dataSource)
		{
			return new ColumnStoreAggregatedDataSource(tableName, dataSource);
		}

		@Override
		public XTwoDimensionalDataAggregatedDataSource create()
		{
			return new ColumnStoreAggregatedDataSource();
		}

		/**
		 * Matches the exact class only, so subclass instances are not reported as created here; a
		 * null argument fails on getClass.
		 */
		public boolean created(final Object object)
		{
			return object.getClass() == ColumnStoreAggregatedDataSource.class;
		}

		public String getLabel()
		{
			return Messages.getString("ColumnStoreDataSource_FactoryLabel");
		}

		public Class<? extends XTwoDimensionalDataAggregatedDataSource> getProducedType()
		{
			return ColumnStoreAggregatedDataSource.class;
		}
	}

	private static final Logger logger = StaticLoggerFactory.getLogger(ColumnStoreAggregatedDataSource.class);

	/**
	 * Resolves the user-scope "store" configuration node as a directory and creates it and its
	 * parents when missing, so named tables can be placed directly under it.
	 */
	private static File getStorageRoot()
	{
		File file = IConfiguration.create().getConfigurationNode(ConfigurationScope.UserScope, Plugin.getNamespace(), "store").getAsFile();
		file.mkdirs();
		return file;
	}

	/**
	 * The single table this source offers; every member delegates to the enclosing instance, and
	 * its name is the same string as its label.
	 */
	protected class VirtualTable implements IAggregationTable
	{
		@Override
		public IAggregatedDataSource getSource()
		{
			return ColumnStoreAggregatedDataSource.this;
		}

		@Override
		public IAggregationRowField getRowField()
		{
			return rowField;
		}

		@Override
		public String getName()
		{
			return getLabel();
		}

		@Override
		public String getLabel()
		{
			return ColumnStoreAggregatedDataSource.this.getLabel();
		}

		@Override
		public IAggregationField getField(final String name)
		{
			return ColumnStoreAggregatedDataSource.this.getField(name);
		}

		@Override
		public List<? extends IAggregationField> getAvailableFields()
		{
			return ColumnStoreAggregatedDataSource.this.getAvailableFields();
		}
	}

	/**
	 * Holds the stored source configuration together with the source factory id; getDataSource
	 * recreates a source from it on each call.
	 */
	protected XTwoDimensionalDataSourceConfiguration config;

	/**
	 * When null, the table lives in the cache manager directory keyed by config; otherwise it is a
	 * subdirectory of the storage root with this name.
	 */
	protected String tableName;
	/**
	 * Last-modified stamp of the source when the table was built; -1 means unknown and is left out
	 * of the XML.
	 */
	protected long lastModified = -1;
	/**
	 * Lazily loaded by getColumnStoreTable; setting it to null forces the next access to open or
	 * rebuild the table.
	 */
	protected transient XTable table;
	protected transient ColumnStoreRowField rowField = new ColumnStoreRowField(this);
	protected VirtualTable virtualTable = new VirtualTable();
	/**
	 * Lazily built from the table's columns, or restored from XML; cleared together with table.
	 */
	protected transient SubxList<IAggregationField> fields;

	/**
	 * One converter shared by every instance; its Calendar is guarded inside apply, so concurrent
	 * callers do not corrupt each other's results.
	 */
	static UnaryOperator<Object> dateConverter = dateConverter();

	public ColumnStoreAggregatedDataSource()
	{
		super();
	}

	/**
	 * The table name must be set before setDataSource, which fires a change notification; config
	 * is still null here, so it is assigned directly rather than posted as a change.
	 */
	public ColumnStoreAggregatedDataSource(String tableName, ITwoDimensionalDataSource source)
	{
		this.tableName = tableName;
		setDataSource(source);
	}

	@Override
	public NameValuePair[] getDescription()
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new NameValuePair(Messages.getString("ColumnStoreAggregatedDataSource_Field1"), null));
		NameValuePair[] sourceDescription = getDataSource().getDescription();
		if (sourceDescription.length > 0)
		{
			nameValuePairs.add(new NameValuePair(Messages.getString("ColumnStoreAggregatedDataSource_Field3"), sourceDescription[0].getName()));
			for (int ct = 1; ct < sourceDescription.length; ++ct)
			{
				nameValuePairs.add(sourceDescription[ct]);
			}
		}
		else
		{
			// A source with no description gets the unknown-type text as its type value.
			nameValuePairs.add(new NameValuePair(Messages.getString("ColumnStoreAggregatedDataSource_Field3"), Messages.getString("ColumnStoreAggregatedDataSource.UnknownType")));
		}

		return nameValuePairs.toArray(new NameValuePair[nameValuePairs.size()]);
	}

	/**
	 * Captures the source's current settings into a new configuration tagged with the source
	 * factory's registered name; the source object itself is not kept.
	 */
	@Override
	public void setDataSource(ITwoDimensionalDataSource source)
	{
		XTwoDimensionalDataSourceConfiguration newConfig = XTwoDimensionalDataSourceConfiguration.create();
		source.storeConfiguration(newConfig, getModel());
		newConfig.putDataSourceFactoryId(source.getFactory().getRegisteredName());
		// The first assignment needs no change event; later ones are posted as a value change
		// whose callback swaps config and drops table and fields under the instance lock, so the
		// next query loads data for the new source.
		if (config == null)
		{
			config = newConfig;
		}
		else
		{
			ValueChange.post(config, newConfig, newValue ->
			{
				synchronized (ColumnStoreAggregatedDataSource.this)
				{
					config = newValue;
					table = null;
					fields = null;
				}
			});
		}

		notifyChanged();
	}

	@Override
	public String getDataSourceFactoryId()
	{
		return config.getDataSourceFactoryId();
	}

	/**
	 * Each call creates and configures a new source from the factory, so callers own it and should
	 * shut it down; an unknown factory id raises an XMLException.
	 */
	@Override
	public ITwoDimensionalDataSource getDataSource()
	{
		ITwoDimensionalDataSourceFactory<?> factory = config.getDataSourceFactory();
		if (factory == null)
			throw new XMLException("No factory found for " + getDataSourceFactoryId());

		ITwoDimensionalDataSource source = factory.create();
		source.readConfiguration(config, getModel());
		return source;
	}

	@Override
	public XTwoDimensionalDataSourceConfiguration getSourceConfiguration()
	{
		return config;
	}

	/**
	 * True only between a successful load and the next clearing of the table.
	 */
	public boolean hasTableData()
	{
		return table != null;
	}

	@Override
	public IAggregationTable getTable()
	{
		return virtualTable;
	}

	@Override
	public List<? extends IAggregationTable> getAvailableTables()
	{
		return Collections.singletonList(virtualTable);

	}

	@Override
	public boolean isCancelable()
	{
		return false;
	}

	@Override
	public boolean isCompatibleField(final Set<IAggregationField> currentFields, final IAggregationField field)
	{
		// Accepts only column-store fields whose source has the same configuration and table name
		// as this one.
		return field instanceof ColumnStoreField && isEquivalentTo(field.getSource());
	}

	@Override
	public boolean canModify()
	{
		// Modification needs both the superclass's permission and a resolvable factory that allows
		// changes.
		if (super.canModify())
		{
			ITwoDimensionalDataSourceFactory<?> factory = config.getDataSourceFactory();
			return factory != null && factory.canModify();
		}

		return false;
	}

	@Override
	public IAggregatedDataSource getSource()
	{
		return this;
	}

	/**
	 * Tags under which the configuration map, table name, last-modified stamp and field list are
	 * saved and restored.
	 */
	private static final XMLTag sTableNameTag = new XMLStringTag("name");
	private static final XMLTag s2DDataConfigurationTag = new XMLMapTag("data-config", String.class, null);
	private static final XMLTag sLastModTag = new XMLLongTag("last-modified");
	private static final XMLTag sFieldsTag = XMLTagFactory.<ColumnStoreField>createListTag("fields", XMLTagFactory
			.createObjectTag("field", ColumnStoreField.cRegistry, true), SubxArrayList.class);

	@Override
	public List<XMLTag> getXMLTags()
	{
		// Appends this class's four tags after the superclass tags.
		return Stream
				.concat(super.getXMLTags().stream(), Stream.of(s2DDataConfigurationTag, sTableNameTag, sLastModTag, sFieldsTag))
				.collect(Collectors.toList());
	}

	@Override
	public Object getXMLTagValue(final XMLTag tag)
	{
		if (tag == s2DDataConfigurationTag)
		{
			// Writing the configuration first builds a source and passes config to its
			// updateConfigurationForWrite before the map is taken from config.
			ITwoDimensionalDataSource source = getDataSource();
			source.updateConfigurationForWrite(config, getModel());
			return config.asMap();
		}
		else if (tag == sTableNameTag)
		{
			return tableName;
		}
		else if (tag == sLastModTag)
		{
			// Returning null leaves the stamp out when it is still unknown.
			return lastModified > -1 ? Long.valueOf(lastModified) : null;
		}
		else if (tag == sFieldsTag)
		{
			return fields;
		}
		else
		{
			return super.getXMLTagValue(tag);
		}
	}

	@Override
	public void setXMLTagValue(final XMLTag tag, final Object value)
	{
		if (tag == s2DDataConfigurationTag)
		{
			// Restores the configuration from the saved map; table and fields are not cleared
			// here.
			config = XTwoDimensionalDataSourceConfiguration.createFromMap(ObjectUtilities.cast(value));
		}
		else if (tag == sTableNameTag)
		{
			tableName = (String) value;
			if (tableName.startsWith("DATA_"))
			{
				// stored names with this prefix are dropped so the cache directory is used instead
				tableName = null;
			}
		}
		else if (tag == sLastModTag)
		{
			lastModified = ((Long) value).longValue();
		}
		else if (tag == sFieldsTag)
		{
			// Restored fields are served by getAvailableFields until table and fields are cleared.
			fields = ObjectUtilities.cast(value);
		}
		else
		{
			super.setXMLTagValue(tag, value);
		}
	}

	public String getTableName()
	{
		return tableName;
	}

	/**
	 * Synchronized so only one thread builds or opens the table; later calls return the cached
	 * table without touching the source.
	 */
	public synchronized XTable getColumnStoreTable()
	{
		if (table == null)
		{
			File directory = null;
			ITwoDimensionalDataSource dataSource = null;
			ITwoDimensionalData data = null;
			try
			{
				dataSource = getDataSource();
				// Progress text comes from the source factory before the possibly slow getData
				// call.
				TaskProgress.update(config.getDataSourceFactory().getProgressMessage());
				data = dataSource.getData(null);
				// A source that returns no data is reported as a connection failure.
				if (data == null)
					throw new AggregatorConnectionException(Messages.getString("ColumnStoreAggregatedDataSource_ConnectionFailedMsg"));

				// the source may have changed its configuration while loading, so sync it up here:
				XTwoDimensionalDataSourceConfiguration modConfig = XTwoDimensionalDataSourceConfiguration.create();
				modConfig.putDataSourceFactoryId(config.getDataSourceFactoryId());
				dataSource.storeConfiguration(modConfig, getModel());
				// Only a changed configuration is replaced; the field reset is posted as a change,
				// while config is replaced at once so getDirectory below uses the synced settings.
				if (!Objects.equals(config, modConfig))
				{
					config = modConfig;
					NotifyChange.post(() ->
					{
						fields = null;
					});
				}

				// The directory depends on tableName or, when it is null, on the synced config.
				directory = getDirectory();
				if (!XTable.cFactory.exists(directory))
				{
					TaskProgress.update(Messages.getString("ColumnStoreAggregatedDataSource_ProgressBuildingStore"));
					try
					{
						// A missing directory means no store exists yet, so the table is built
						// from the loaded data and an IOException becomes a connection failure.
						table = XTable.cFactory.create(directory, new TwoDimensionalTableData(data));
					}
					catch (IOException e)
					{
						throw new AggregatorConnectionException(Messages.getString("ColumnStoreAggregatedDataSource_ConnectionFailedMsg"), e);
					}

					// The stamp is recorded only when the table is built from the source;
					// reopening an existing directory keeps the previously stored stamp that
					// needsRefresh compares against.
					lastModified = dataSource.getLastModified();
				}
				else
				{
					TaskProgress.update(Messages.getString("ColumnStoreAggregatedDataSource_ProgressReadingSource"));
					try
					{
						table = XTable.cFactory.open(directory);
					}
					catch (IOException e)
					{
						throw new AggregatorConnectionException(Messages.getString("ColumnStoreAggregatedDataSource_ConnectionFailedMsg"), e);
					}
				}
			}
			catch (TwoDimensionalDataSourceException e)
			{
				// Failures caused by an SQLException get a fixed SQL error message; every other
				// source failure keeps the source's own message.
				if (e.getCause() instanceof SQLException)
					throw new AggregatorConnectionException(Messages.getString("ColumnStoreAggregatedDataSource.SQLErrorMsg"), e);

				throw new AggregatorConnectionException(e.getMessage(), e);
			}
			finally
			{
				// Runs on success and failure alike, so the loaded data and the temporary source
				// are always released once the table is built or opened.
				if (data != null)
					data.dispose();

				if (dataSource != null)
					dataSource.shutdown();
			}
		}

		return table;
	}

	private File getDirectory()
	{
		// A null table name selects the cache manager's directory for the configuration; otherwise
		// the named directory under the storage root is used.
		return tableName == null ? IColumnStoreCacheManager.getInstance().getTableDirectory(config) : new File(getStorageRoot(), tableName);
	}

	/**
	 * Loads the table if needed and creates one field per column in column order.
	 */
	public List<? extends IAggregationField> getAvailableFields()
	{
		if (fields == null)
		{
			SubxList<IAggregationField> columnFields = new SubxArrayList<IAggregationField>();
			try
			{
				for (XColumnDefinition column : getColumnStoreTable().getColumns())
					columnFields.add(new ColumnStoreField(this, column));
				fields = columnFields;
			}
			catch (RuntimeException e)
			{
				// On failure an empty list is cached before rethrowing, so later calls return no
				// fields instead of retrying the load until fields are cleared again.
				fields = new SubxArrayList<IAggregationField>();
				throw e;
			}
		}

		return fields;
	}

	/**
	 * Case-insensitive linear search returning the first match, or null; calling it can trigger
	 * the table load.
	 */
	public IAggregationField getField(final String name)
	{
		for (IAggregationField field : getAvailableFields())
		{
			if (field.getName().equalsIgnoreCase(name))
				return field;
		}

		return null;
	}

	/**
	 * A row-field primary returns row numbers instead of grouping. Otherwise query inputs are
	 * built in a fixed order that the result columns follow: for groupings [A, B], primary P,
	 * descriptors [S] and label L, the expressions are [B, A, P, S, L-expression] and the
	 * groupings are [B, A, P, L].
	 */
	@Override
	public QuantizedValues getGroupedValues(final QuantizedField primaryField, List<QuantizedField> groupings, List<SummarizedField> descriptors, final XQualifierTerm qualifier, final int limit)
	{
		// The primary field must be a column-store field; any other type fails on this cast.
		ColumnStoreField column = (ColumnStoreField) primaryField.getField();
		if (column instanceof ColumnStoreRowField)
			return getRows(qualifier, 1, limit);

		// treat missing groupings and descriptors as empty
		if (groupings == null)
			groupings = Collections.emptyList();

		if (descriptors == null)
			descriptors = Collections.emptyList();

		// need to reverse ordered groupings for input accepted by query.
		List<QuantizedField> orderedGroupings = CollectionUtilities.reversed(groupings);

		// restrict primaryKey if set:
		Optional<PrimaryKeyColumnLabelQuantizer> primaryKeyLabel =
				CollectionUtilities.restrict(Optional.of(primaryField.getQuantizer()), PrimaryKeyColumnLabelQuantizer.class);

		// Note that all fields must be added together before passing this as input to underlying engine:
		// 1. grouping fields (order reversed from input) + the primary field
		// 2. summarization fields (in any order)
		// 3. label field (if used)
		List<XGrouping> groupingBy = Stream.concat(orderedGroupings.stream(), Stream.of(primaryField)).map(this::createGroupingFrom)
				.collect(Collectors.toList());

		List<XExpression> queryExpressions = Stream
				.of(
						groupingBy.stream().map(XGrouping::getExpression),
						descriptors.stream().map(f -> ((XColumnSummarizer) f.getSummarizer()).createSummarization(f.getField())),
						primaryKeyLabel.map(PrimaryKeyColumnLabelQuantizer::getLabelExpression).map(Stream::of).orElseGet(Stream::empty))
				.flatMap(x -> x).collect(Collectors.toList());

		// third input component = label field if it is set
		primaryKeyLabel.map(PrimaryKeyLabelQuantizer::getLabelField).map(this::createGroupingFrom).ifPresent(groupingBy::add);

		// finally, the qualifications:
		XExpression qualifierExpression = compileQualifier(qualifier);
		// The query call goes through the internal table class, so the table must be that
		// implementation or the cast fails.
		XQueryResults queryResults = ((com.subx.columnstore.internal.Table) getColumnStoreTable()).query(queryExpressions, qualifierExpression, groupingBy);

		// A result with exactly limit rows is accepted; one more throws before any values are
		// converted.
		if (queryResults.getRowCount() > limit)
			throw new AggregatorTooManyRowsException(Messages.getString("ColumnStore_TooManyItems"));

		List<List<Object>> values = com.subx.columnstore.internal.Table.convertToList(queryResults);

		// prepare data types and indices in order to look for date data:
		List<DataType> types = new ArrayList<>();

		for (QuantizedField f : orderedGroupings)
			types.add(f.getField().getType());

		types.add(primaryField.getField().getType());

		for (SummarizedField f : descriptors)
			types.add(f.getField().getType());

		primaryKeyLabel.map(PrimaryKeyLabelQuantizer::getLabelField).map(QueryField::getField).map(IField::getType).ifPresent(types::add);

		// For types [String, Date, Number] only index 1 is converted in every row.
		List<Integer> indicesToConvert = new ArrayList<>();
		for (int ct = 0; ct < types.size(); ct++)
		{
			if (types.get(ct).isDate())
				indicesToConvert.add(Integer.valueOf(ct));
		}

		if (indicesToConvert.size() > 0)
		{
			for (List<Object> valueList : values)
			{
				for (Integer i : indicesToConvert)
					valueList.set(i, dateConverter.apply(valueList.get(i)));
			}
		}

		// Results are built from the reversed groupings, the same order used for the query
		// columns.
		return AggregationUtils.createResults(primaryField, orderedGroupings, descriptors, values, true);
	}

	/**
	 * Builds the grouping with false as the second argument, whereas query passes the field's
	 * auto-summarize flag.
	 */
	private XGrouping createGroupingFrom(QuantizedField qf)
	{
		return ((ColumnQuantizer) qf.getQuantizer()).createGrouping((ColumnStoreField) qf.getField(), false);
	}

	/**
	 * Counts the rows matching the compiled qualifier and wraps that count and the start value in
	 * a consecutive integer list with no labels; the list's size is checked against limit.
	 */
	protected QuantizedValues getRows(final XQualifierTerm qualifier, final int start, final int limit)
	{
		List<Integer> values = new ConsecutiveIntegerList(start, getColumnStoreTable().count(compileQualifier(qualifier)));
		if (values.size() > limit)
			throw new AggregatorTooManyRowsException(Messages.getString("ColumnStore_TooManyItems"));
		return QuantizedValues.create(values, null, true);
	}

	/**
	 * A single-field grouping with no extra groupings or descriptors; getGroupedValues turns the
	 * nulls into empty lists.
	 */
	public QuantizedValues getUniqueValues(final ColumnStoreField column, final ColumnQuantizer quantizer, final XQualifierTerm qualifier, final int limit)
	{
		return getGroupedValues(new QuantizedField(column, quantizer), null, null, qualifier, limit);
	}

	/**
	 * A field argument becomes a column reference; formula arguments are evaluated to a single
	 * value, and any other argument must be a plain value or the cast fails.
	 */
	private XExpression resolveArgument(List<XQualifierExpression> arguments, QualifierComparator comparator, int argIndex)
	{
		XQualifierExpression expression = arguments.get(argIndex);
		if (expression instanceof XQualifierExpression.Field)
			return XColumnReference.cFactory.create(((ColumnStoreField) ((XQualifierExpression.Field) expression).getField()).getColumnDefinition());

		DataType type = expression.getType();

		Object value;
		if (expression instanceof XQualifierExpression.QFormulaExpression)
			value = ((XQualifierExpression.QFormulaExpression) expression).evaluateValue();
		else
			value = ((XQualifierExpression.Value) expression).getValue();

		return convertValue(comparator, argIndex, type, value);
	}

	/**
	 * Strings are escaped and then adjusted by the comparator for their argument position; Integer
	 * is tested before Number so ints stay ints while other numbers become doubles.
	 */
	private XExpression convertValue(QualifierComparator comparator, int argIndex, DataType type, Object value)
	{
		if (value instanceof String)
		{
			String argValue =
					AggregationQualifierComparators.INSTANCE.processArgument(comparator, argIndex,
							StringUtilities.escapeQuotesNewlinesAndBackslashes((String) value));
			return XConstant.cFactory.create(argValue);
		}
		else if (value instanceof Integer)
			return XConstant.cFactory.create(((Integer) value).intValue());
		else if (value instanceof Number)
			return XConstant.cFactory.create(((Number) value).doubleValue());
		else if (value instanceof Date)
		{
			// DateTime values keep their time; any other date type is reduced to a calendar date
			// in the default format locale.
			if (type == DataType.DateTime)
			{
				SimpleDateTime dt = SimpleDateTime.create((Date) value);
				return XConstant.cFactory.create(dt);
			}
			else
			{
				Calendar c = Calendar.getInstance(LocaleResolver.unassessedFormatDefault());
				c.setTime((Date) value);
				SimpleDate date = SimpleDate.create(c);
				return XConstant.cFactory.create(date);
			}
		}
		else
			throw new IllegalStateException("Bad value: " + value);
	}

	/**
	 * Expands a formula into one constant per value; value i uses argument index i + 1 because
	 * index 0 is the field being compared.
	 */
	private XExpression[] resolveFormulaExpression(XQualifierExpression.QFormulaExpression qFormulaExpression, QualifierComparator comparator,
			DataType type)
	{
		List<?> values = qFormulaExpression.evaluateValues();

		XExpression[] expressions = new XExpression[values.size()];
		for (int i = 0; i < values.size(); i++)
		{
			expressions[i] = convertValue(comparator, i + 1, type, values.get(i));
		}
		return expressions;
	}

	/**
	 * Compiles recursively; a null or invalid term yields null, which means no filter when it is
	 * the top-level qualifier.
	 */
	private XExpression compileQualifier(XQualifierTerm term)
	{
		if (term == null || !term.isValid())
			return null;

		XExpression o;
		if (term instanceof XLogicalQualifierTerm)
		{
			XLogicalQualifierTerm logical = (XLogicalQualifierTerm) term;
			List<? extends XQualifierTerm> terms = logical.getTerms();
			List<XExpression> newTerms = new ArrayList<XExpression>(terms.size());
			for (XQualifierTerm t : terms)
				newTerms.add(compileQualifier(t));

			// Each child term is compiled first, then all are combined with And or Or according to
			// the operator.
			if (logical.getOperator() == LogicalOperator.AND)
				o = XLogical.cFactory.create(XLogical.Op.And, newTerms.toArray(new XExpression[newTerms.size()]));
			else
				o = XLogical.cFactory.create(XLogical.Op.Or, newTerms.toArray(new XExpression[newTerms.size()]));
		}
		else if (term instanceof XComparatorQualifierTerm)
		{
			try
			{
				XComparatorQualifierTerm comparator = (XComparatorQualifierTerm) term;
				QualifierComparator c = comparator.getComparator();
				XExpression e1;
				// A grouped-field argument compares against the quantizer's grouping expression,
				// so the filter sees grouped values; otherwise the raw column is compared.
				if (comparator.getArguments().get(0) instanceof XQualifierExpression.GroupedField)
					e1 =
							((ColumnQuantizer) ((XQualifierExpression.GroupedField) comparator.getArguments().get(0)).getQuantizer())
									.createGrouping((ColumnStoreField) comparator.getField(), false).getExpression();
				else
					e1 = XColumnReference.cFactory.create(((ColumnStoreField) comparator.getField()).getColumnDefinition());

				// Negated comparators build the positive expression and wrap it in XNot; the same
				// pattern is used for LIKE, IS NULL, IN and not-equals.
				if (c == AggregationQualifierComparators.BETWEEN || c == AggregationQualifierComparators.NOT_BETWEEN)
				{
					o =
							XBetween.cFactory.create(e1, resolveArgument(comparator.getArguments(), c, 1), resolveArgument(comparator.getArguments(), c,
									2));
					if (c == AggregationQualifierComparators.NOT_BETWEEN)
						o = XNot.cFactory.create(o);
				}
				else if (c == AggregationQualifierComparators.LIKE || c == AggregationQualifierComparators.NOT_LIKE)
				{
					o = XLike.cFactory.create(e1, resolveArgument(comparator.getArguments(), c, 1));
					if (c == AggregationQualifierComparators.NOT_LIKE)
						o = XNot.cFactory.create(o);
				}
				else if (c == AggregationQualifierComparators.IS_NULL || c == AggregationQualifierComparators.IS_NOT_NULL)
				{
					o = XIsNull.cFactory.create(e1);
					if (c == AggregationQualifierComparators.IS_NOT_NULL)
						o = XNot.cFactory.create(o);
				}
				else if (c == AggregationQualifierComparators.IN || c == AggregationQualifierComparators.NOT_IN)
				{
					// The first argument is the compared field, so the remaining count is the list
					// size; a lone formula argument expands to many values, for example a formula
					// yielding [1, 2, 3] gives three constants.
					int size = comparator.getArguments().size() - 1;
					XExpression[] expressions;
					if (size == 1 && comparator.getArguments().get(1) instanceof XQualifierExpression.QFormulaExpression)
						expressions = resolveFormulaExpression((XQualifierExpression.QFormulaExpression) comparator.getArguments().get(1), c,
								comparator.getArguments().get(1).getType());
					else
					{

						expressions = new XExpression[size];
						for (int ct = 0; ct < size; ++ct)
						{
							expressions[ct] = resolveArgument(comparator.getArguments(), c, ct + 1);
						}
					}
					o = XIn.cFactory.create(e1, expressions);
					if (c == AggregationQualifierComparators.NOT_IN)
						o = XNot.cFactory.create(o);
				}
				else
				{
					// Only the listed basic comparators map; any other throws
					// IllegalStateException, which the catch below does not handle because it
					// takes only IllegalArgumentException.
					XExpression e2 = resolveArgument(comparator.getArguments(), c, 1);
					XComparator.Comp newC;
					if (c == BasicQualifierComparators.LESS_THAN)
						newC = XComparator.Comp.LessThan;
					else if (c == BasicQualifierComparators.LESS_OR_EQUAL)
						newC = XComparator.Comp.LessThanOrEqualTo;
					else if (c == BasicQualifierComparators.EQUALS || c == BasicQualifierComparators.NOT_EQUALS)
						newC = XComparator.Comp.EqualTo;
					else if (c == BasicQualifierComparators.GREATER_OR_EQUAL)
						newC = XComparator.Comp.GreaterThanOrEqualTo;
					else if (c == BasicQualifierComparators.GREATER_THAN)
						newC = XComparator.Comp.GreaterThan;
					else
						throw new IllegalStateException("Shouldn't get here: " + c);

					o = XComparator.cFactory.create(e1, newC, e2);
					if (c == BasicQualifierComparators.NOT_EQUALS)
						o = XNot.cFactory.create(o);
				}
			}
			catch (IllegalArgumentException e)
			{
				o = XBoolean.cFactory.create(true);
			}
		}
		else if (term instanceof XGroupingTerm)
		{
			XGroupingTerm gt = (XGroupingTerm) term;
			XExpression nested = compileQualifier(gt.getGroupedTerm());
			// A grouping term compiles its inner term and wraps it in XNot when negated.
			o = gt.isNegated() ? XNot.cFactory.create(nested) : nested;
		}
		else
			o = XBoolean.cFactory.create(true);

		return o;
	}

	/**
	 * A row field anywhere in the quantized fields switches to a plain per-row query; otherwise
	 * the fields are grouped and summarized. The indices map records which result column answers
	 * each field.
	 */
	@Override
	public IQueryResults<ResultField> query(final List<QuantizedField> quantizedFields, final List<SummarizedField> summarizedFields, final XQualifierTerm qual)
	{
		final Map<ResultField, Integer> indices = new HashMap<ResultField, Integer>();

		boolean aggregate = true;
		for (QuantizedField field : quantizedFields)
		{
			if (field.getField() instanceof ColumnStoreRowField)
			{
				aggregate = false;
				break;
			}
		}

		XExpression qualifier = compileQualifier(qual);

		final XQueryResults results;
		if (aggregate)
		{
			List<XGrouping> groupings = new ArrayList<XGrouping>(quantizedFields.size());
			// Capacity covers one expression per quantized field plus one per summarized field.
			List<XExpression> summarizations = new ArrayList<XExpression>(quantizedFields.size() + summarizedFields.size());
			int index = 0;
			for (QuantizedField field : quantizedFields)
			{
				// grouping may be null for some quantizers
				XGrouping grouping = ((ColumnQuantizer) field.getQuantizer()).createGrouping((ColumnStoreField) field.getField(), field.isAutoSummarize());
				if (grouping != null)
				{
					groupings.add(grouping);
					summarizations.add(grouping.getExpression());
					// The index advances only for non-null groupings, so columns stay dense:
					// fields [A with no grouping, B] and summary S map to B=0 and S=1.
					indices.put(field, index++);
				}
			}

			for (SummarizedField field : summarizedFields)
			{
				summarizations.add(((XColumnSummarizer) field.getSummarizer()).createSummarization(field.getField()));
				indices.put(field, index++);
			}
			results = getColumnStoreTable().query(summarizations, qualifier, groupings);
		}
		else
		{
			List<XExpression> expressions = new ArrayList<XExpression>();
			int index = 0;
			for (QuantizedField field : quantizedFields)
			{
				// grouping may be null for some quantizers
				XGrouping grouping = ((ColumnQuantizer) field.getQuantizer()).createGrouping((ColumnStoreField) field.getField(), field.isAutoSummarize());
				if (grouping != null)
				{
					expressions.add(grouping.getExpression());
					indices.put(field, index++);
				}
			}

			for (SummarizedField field : summarizedFields)
			{
				// In per-row mode summarized fields read the raw column, and their summarizers are
				// not applied.
				expressions.add(XColumnReference.cFactory.create(((ColumnStoreField) field.getField()).getColumnDefinition()));
				indices.put(field, index++);
			}
			results = getColumnStoreTable().query(expressions, qualifier);
		}

		return new IQueryResults<ResultField>()
		{
			int row = 0;

			@Override
			public int getRowCount()
			{
				return results.getRowCount();
			}

			@Override
			public void rewind()
			{
				row = 0;
				results.rewind();
			}

			@Override
			public boolean nextRow()
			{
				// The counter advances before the underlying cursor, so after the first nextRow it
				// is 1.
				++row;
				return results.nextRow();
			}

			@Override
			public Object getValue(final ResultField field)
			{
				Integer index = indices.get(field);
				// Fields without a column, such as a row field whose grouping is null, get the
				// 1-based row counter as their value.
				if (index == null)
					return row;

				Object value = results.getField(index.intValue());

				// Summary rows report the marker string instead of the stored value.
				if (results.isSummaryRow(index.intValue()))
				{
					return "__ALL__";
				}

				// Column-store dates become java.util.Date; other values pass through unchanged.
				return dateConverter.apply(value);
			}

			@Override
			public void dispose()
			{
			}
		};
	}

	/**
	 * Builds a source to read its stamp; zero or negative means unknown and always needs a
	 * refresh, otherwise a refresh is needed only when it differs from the stamp recorded at build
	 * time (stored 100 and reported 100 gives false).
	 */
	public boolean needsRefresh()
	{
		ITwoDimensionalDataSource dataSource = getDataSource();
		long sourceLastModified = dataSource.getLastModified();
		return sourceLastModified <= 0 || sourceLastModified != lastModified;
	}

	@Override
	public boolean canRefresh()
	{
		// Only sources whose factory id is "clipboard-text-data" are excluded.
		return !Objects.equals(getDataSourceFactoryId(), "clipboard-text-data");
	}

	@Override
	public void refresh()
	{
		if (canRefresh())
		{
			if (!needsRefresh())
			{
				logger.debug(this + " does not need refresh.");
				return;
			}

			long time = System.currentTimeMillis();
			logger.debug(this + " refreshing.");
			// The clearing is posted as a change and done under the instance lock, the same lock
			// getColumnStoreTable holds.
			NotifyChange.post(() ->
			{
				synchronized (ColumnStoreAggregatedDataSource.this)
				{
					table = null;
					fields = null;
				}
			});

			// cached tables are rebuilt from the source right away:
			if (tableName == null)
			{
				IColumnStoreCacheManager.getInstance().clearTableDirectory(config);
				getColumnStoreTable();

				// Listeners are told about the refresh only after the rebuild and only when
				// notifications are not suppressed.
				if(!suppressNotification)
				{
					for (IAggregatedDataSource.Listener listener : getListenerArray(IAggregatedDataSource.Listener.class))
					{
						listener.dataDidRefresh(this);
					}
				}
			}
			else if (!suppressNotification)
			{
				for (IAggregatedDataSource.Listener listener : getListenerArray(IAggregatedDataSource.Listener.class))
				{
					listener.dataDidRefresh(this);
				}
			}

			// Logs elapsed wall-clock time only when debug logging is enabled.
			if (logger.isDebugEnabled())
				logger.debug(MessageFormat.format("Time to refresh = {0}ms", (System.currentTimeMillis() - time)));
		}
	}

	@Override
	public boolean isFastUpdate()
	{
		return true;
	}

	@Override
	public boolean canResolveField(IAggregationField field)
	{
		// A field resolves only if a field with the same name exists here and has the same data
		// type.
		IAggregationField myField = resolveField(field);
		return myField != null && myField.getType() == field.getType();
	}

	@Override
	public IAggregationField resolveField(IAggregationField field)
	{
		// Any row field maps to this source's row field; other fields are looked up by name,
		// ignoring case.
		return field instanceof IAggregationRowField ? rowField : getField(field.getName());
	}

	@Override
	public boolean isEquivalentTo(IAggregatedDataSource obj)
	{
		// After the superclass check, two sources are equivalent only with equal configurations
		// and equal table names, where two null names count as equal.
		if (!super.isEquivalentTo(obj))
			return false;

		ColumnStoreAggregatedDataSource other = (ColumnStoreAggregatedDataSource) obj;
		if (!Objects.equals(config, other.config))
			return false;

		if (tableName == null)
		{
			if (other.tableName != null)
				return false;
		}
		else if (!tableName.equals(other.tableName))
			return false;

		return true;
	}

	/**
	 * Converts SimpleDate to a Date at midnight in the default format locale's calendar and
	 * SimpleDateTime to its Date; every other value is returned as it is.
	 */
	protected static UnaryOperator<Object> dateConverter()
	{
		Calendar cal = Calendar.getInstance(LocaleResolver.unassessedFormatDefault());
		return new UnaryOperator<Object>()
		{
			@SuppressWarnings("deprecation")
			@Override
			public Object apply(Object object)
			{
				if (object instanceof SimpleDate)
				{
					SimpleDate value = (SimpleDate) object;
					synchronized (cal)
					{
						// Clearing first zeroes the time fields left by the previous call on the
						// shared calendar.
						cal.clear();
						// The day is set to getDay() + 1, so a SimpleDate whose getDay() is 0
						// becomes the first of its month.
						cal.set(value.getYear(), value.getMonth(), value.getDay() + 1);
						return cal.getTime();
					}
				}
				else if (object instanceof SimpleDateTime)
				{
					SimpleDateTime value = (SimpleDateTime) object;
					return value.getDate();
				}

				return object;
			}
		};
	}

	@Override
	public ColumnStoreAggregatedDataSource clone()
	{
		// The clone runs inside a clone context that is always ended, even if cloning fails.
		XCloneContext.cInstance.begin();
		try
		{
			ColumnStoreAggregatedDataSource clone = (ColumnStoreAggregatedDataSource) XCloneContext.cInstance.clone(this, super.clone());
			// The configuration is cloned, and the inner table and row field are recreated so they
			// belong to the clone rather than the original; fields are cleared so the clone builds
			// its own.
			clone.config = config.clone();
			clone.virtualTable = clone.new VirtualTable();
			clone.rowField = new ColumnStoreRowField(clone);
			clone.fields = null;
			return clone;
		}
		finally
		{
			XCloneContext.cInstance.end();
		}
	}

	@Override
	public boolean canExport()
	{
		// Builds a source on each call and asks it whether export is possible.
		return getDataSource().canExport();
	}

	@Override
	public void assertValidUrl()
	{
		// Only URL-based sources are checked; for any other source this does nothing.
		ITwoDimensionalDataSource source = getDataSource();
		if (source instanceof IUrlBasedDataSource)
		{
			((IUrlBasedDataSource) source).assertValidUrl();
		}
	}
}
