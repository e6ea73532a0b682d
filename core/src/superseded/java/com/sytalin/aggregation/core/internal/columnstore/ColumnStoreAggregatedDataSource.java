/*
 * Exposes a two-dimensional data source as a single aggregation table stored in a column store, so
 * that grouping, filtering and summarizing run against that store. getTable builds the store
 * lazily: when its directory is absent it streams every record of the source through an ITableData
 * adapter, and otherwise it opens the existing directory. Qualifier trees are compiled recursively
 * into column-store expressions. query lines up grouping and summary expressions with a map from
 * each result field to its column index, and the returned results read values through that map.
 * The config map, tableName and the cached table and field list are shared state: setDataSource
 * drops the field cache, and refresh drops both caches.
 */
package com.sytalin.aggregation.core.internal.columnstore;

import com.sytalin.aggregation.core.api.AbstractAggregatedDataSource;
import com.sytalin.aggregation.core.api.AggregatorConnectionException;
import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.AggregatorTooManyRowsException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IQueryResults;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.QuantizedValues;
import com.sytalin.aggregation.core.api.ResultField;
import com.sytalin.aggregation.core.api.Sorter;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.columnstore.XColumnSummarizer;
import com.sytalin.aggregation.core.api.qualifier.Comparator;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XLogicalQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.iapi.ConsecutiveIntegerList;
import com.sytalin.aggregation.core.internal.Plugin;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.ColumnQuantizer;
import com.subx.columnstore.api.ColumnType;
import com.subx.columnstore.api.ITableData;
import com.subx.columnstore.api.SimpleDate;
import com.subx.columnstore.api.XColumnDefinition;
import com.subx.columnstore.api.XTable;
import com.subx.columnstore.api.query.XConstant;
import com.subx.columnstore.api.query.XExpression;
import com.subx.columnstore.api.query.XGrouping;
import com.subx.columnstore.api.query.XQueryResults;
import com.subx.columnstore.api.query.scalar.XBetween;
import com.subx.columnstore.api.query.scalar.XColumnReference;
import com.subx.columnstore.api.query.scalar.XComparator;
import com.subx.columnstore.api.query.scalar.XIn;
import com.subx.columnstore.api.query.scalar.XIsNull;
import com.subx.columnstore.api.query.scalar.XLike;
import com.subx.columnstore.api.query.scalar.XLogical;
import com.subx.columnstore.api.query.scalar.XNot;
import com.subx.general.core.api.change.ValueChange;
import com.subx.general.core.api.plugin.ConfigurationScope;
import com.subx.general.core.api.preferences.IConfiguration;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.Printf;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.collection.Converter;
import com.subx.general.core.iapi.collection.QuickSort;
import com.subx.general.core.iapi.xml.XMLException;
import com.subx.general.core.iapi.xml.XMLMapTag;
import com.subx.general.core.iapi.xml.XMLStringTag;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.Field;
import com.subx.general.data.core.api.ITwoDimensionalData;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.ITwoDimensionalDataSourceFactory;
import com.subx.general.data.core.iapi.TwoDimensionalDataSourceRegistry;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("deprecation")
public class ColumnStoreAggregatedDataSource extends AbstractAggregatedDataSource implements
		XTwoDimensionalDataAggregatedDataSource, IAggregationTable
{
	/**
	 * Holds the source's stored configuration plus the factory's registered name under
	 * sDataSourceNameTag; getDataSource rebuilds a source from it, and while tableName is null it
	 * also keys the cache directory.
	 */
	protected Map<String, Object> config;
	/**
	 * When null, getDirectory asks the cache manager for a directory keyed by config; otherwise
	 * the table lives in a subdirectory of the storage root.
	 */
	protected String tableName;
	/**
	 * Built or opened by getTable on first use, and reset to null by refresh.
	 */
	protected transient XTable table;
	/**
	 * Always placed first in the list built by getAvailableFields, ahead of the real columns.
	 */
	protected transient ColumnStoreRowField rowField = new ColumnStoreRowField(this);
	/**
	 * Cache filled by getAvailableFields; it is set to null whenever config is replaced and on
	 * refresh, so columns are reread from the table.
	 */
	protected transient List<IAggregationField> fields;
	
	/**
	 * Reads the user-scope "store" configuration node under this plugin's id and creates its
	 * directories on every call, so callers can write into it directly.
	 */
	private static File getStorageRoot() {
		File file = IConfiguration.cFactory.create().getConfigurationNode(ConfigurationScope.UserScope, Plugin.cInstance.getId(), "store").getAsFile();
		file.mkdirs();
		return file;
	}
	
	public ColumnStoreAggregatedDataSource() {}
	/**
	 * A null name makes the table live in the cache directory derived from the source
	 * configuration.
	 */
	public ColumnStoreAggregatedDataSource(String name, ITwoDimensionalDataSource source) {
		tableName = name;
		setDataSource(source);
	}

	@Override
	public Field[] getDescription() {
		List<Field> retval = CollectionUtilities.createArrayList();
		
		retval.add(new Field(Messages.getString("ColumnStoreAggregatedDataSource_Field1"), null));
		retval.add(new Field(Messages.getString("ColumnStoreAggregatedDataSource_Field2"), XTable.cFactory.exists(getDirectory())));
		
		Field[] desc = getDataSource().getDescription();
		retval.add(new Field(Messages.getString("ColumnStoreAggregatedDataSource_Field3"), desc[0].getName()));
		for (int i = 1; i < desc.length; i++) {
			retval.add(desc[i]);
		}
		
		return retval.toArray(new Field[retval.size()]);
	}
	/**
	 * Captures the source's configuration into a fresh map and adds the factory name, so that
	 * getDataSource and canModify can find the factory again. The ValueChange override swaps in
	 * the new map and clears the field cache before listeners are notified.
	 */
	public void setDataSource(ITwoDimensionalDataSource source) {
		Map<String, Object> temp = CollectionUtilities.createHashMap();
		source.storeConfiguration(temp, null);
		temp.put(sDataSourceNameTag, source.getFactory().getRegisteredName());
		
		new ValueChange<Map<String, Object>>(config, temp) {
			@Override
			protected void set(Map<String, Object> value) {
				config = value;
				
				List<String> keys = CollectionUtilities.createArrayList(config.keySet());
				QuickSort.sort(keys);
				
				StringBuilder builder = new StringBuilder();
				for (String s : keys) {
					builder.append(s);
					builder.append("=");
					builder.append(config.get(s).toString());
					builder.append(";");
				}
				
				fields = null;
			}
		}.post();
		
		notifyChanged();
	}
	/**
	 * Creates a new source instance on every call from the registered factory and config; an
	 * unregistered factory name raises XMLException instead of returning null.
	 */
	public ITwoDimensionalDataSource getDataSource() {
		String name = (String)config.get(sDataSourceNameTag);
		
		ITwoDimensionalDataSourceFactory<?> factory = TwoDimensionalDataSourceRegistry.instance().findFactory(name);
		if (factory == null) {
			throw new XMLException("No factory found for " + name);
		}
		ITwoDimensionalDataSource retval = (ITwoDimensionalDataSource)factory.create();
		retval.readConfiguration(config, null);
		
		return retval;
	}
	
	public List<? extends IAggregationTable> getAvailableTables() {
		return Collections.singletonList(this);
	}
	public boolean isCancelable() {
		return false;
	}
	
	/**
	 * Only column-store fields whose source equals this data source can be combined with it;
	 * currentFields is not consulted.
	 */
	public boolean isCompatibleField(Set<IAggregationField> currentFields, IAggregationField field) {
		if (field instanceof ColumnStoreField && equals(field.getSource())) return true;
		
		return false;
	}
	/**
	 * Editing needs both the base permission and a registered factory that reports itself as
	 * selectable.
	 */
	public boolean canModify() {
		if (super.canModify()) {
			String name = (String)config.get(sDataSourceNameTag);
			
			ITwoDimensionalDataSourceFactory<?> factory = TwoDimensionalDataSourceRegistry.instance().findFactory(name);
			if (factory != null && factory.isSelectable()) return true;
			return false;
		}
		return false;
	}
	public IAggregatedDataSource getSource() {
		return this;
	}
	
	@Override
	public List<XMLTag> getXMLTags() {
		List<XMLTag> tags = super.getXMLTags();
		tags.add(s2DDataConfigurationTag);
		tags.add(sTableNameTag);
		
		return tags;
	}
	/**
	 * The configuration map and the table name are the two values persisted here; every other tag
	 * is handled by the superclass.
	 */
	public Object getXMLTagValue(XMLTag tag) { 
		if (tag == s2DDataConfigurationTag) return config;
		if (tag == sTableNameTag) return tableName;
		
		return super.getXMLTagValue(tag);
	}
	@SuppressWarnings("unchecked")
	public void setXMLTagValue(XMLTag tag, Object value) {
		// The map is stored as given, without a copy, and the cached table and fields are left
		// untouched.
		if (tag == s2DDataConfigurationTag) config = (Map<String, Object>)value; else
		if (tag == sTableNameTag) {
			tableName = (String)value;
			// Resolve temp tables
			if (tableName.startsWith("DATA_")) tableName = null;
		} else
			super.setXMLTagValue(tag, value);
	}
	
	public String getTableName() {
		return tableName;
	}
	/**
	 * Builds the table when its directory does not exist yet, otherwise opens it; in both branches
	 * an IOException is rethrown as AggregatorRuntimeException, and the result is cached until
	 * refresh.
	 */
	public XTable getTable() {
		if (table == null) {
			File dir = getDirectory();
			if (!XTable.cFactory.exists(dir)) {
				// Time to create it
				try {
					ITwoDimensionalDataSource ds = getDataSource();
					
					ITwoDimensionalData data = ds.getData(null);
					// A null result from the source means no connection, reported as
					// AggregatorConnectionException before any directory is written.
					if (data == null) throw new AggregatorConnectionException(Messages.getString("ColumnStoreAggregatedDataSource_ConnectionFailedMsg"));
					// Rewinds so the adapter's first nextRecord call returns the first record.
					data.rewind();
					final ITwoDimensionalData fdata = data;
					
					// Adapter the store reads from: nextRecord copies the current record into the
					// row buffer, and the getters read only from that buffer. A null cell reads as
					// 0 from the numeric getters and as null from the date and string getters.
					table = XTable.cFactory.create(dir, new ITableData() {
						// One buffer sized to the column count is reused for every record, so
						// values must be consumed before the next nextRecord call.
						Object[] row = new Object[fdata.getColumnCount()];
						Calendar calendar = Calendar.getInstance();

						public int getColumnCount() {
							return fdata.getColumnCount();
						}
						public int getRowCount() {
							return fdata.getRowCount();
						}
						public String getColumnName(int column) {
							return fdata.getColumnName(column);
						}
						public ColumnType getColumnType(int column) {
							// Date and DateTime both become Date columns; any other source type
							// stops the build with AggregatorRuntimeException.
							switch (fdata.getType(column)) {
								case Integer:
									return ColumnType.Integer;
								case Double:
									return ColumnType.Double;
								case String:
									return ColumnType.String;
								case Date:
								case DateTime:
									return ColumnType.Date;
									
							}
							throw new AggregatorRuntimeException("Invalid type: " + fdata.getType(column));
						}
						public boolean isNull(int column) {
							return (row[column] == null);
						}
						public SimpleDate getDateValue(int column) {
							if (row[column] == null) return null;
							
							Date date = (Date)row[column];
							
							// The single calendar is reused for each date, and the value is read
							// in the calendar's default time zone.
							calendar.setTime(date);
							
							return SimpleDate.create(calendar);
						}
						public double getDoubleValue(int column) {
							if (row[column] == null) return 0;
							return ((Number)row[column]).doubleValue();
						}
						public int getIntValue(int column) {
							if (row[column] == null) return 0;
							return ((Number)row[column]).intValue();
						}
						public String getStringValue(int column) {
							if (row[column] == null) return null;
							return (String)row[column];
						}
						public boolean nextRecord() {
							if (fdata.nextRecord()) {
								for (int i = 0; i < row.length; i++) {
									row[i] = fdata.getColumn(i);
								}
								return true;
							}
							return false;
						}
					});
					// Once the table is written, the data is disposed and the source shut down,
					// and its configuration is captured again through setDataSource, which also
					// clears the field cache.
					data.dispose();
					ds.shutdown();
					
					setDataSource(ds);
				}
				catch (IOException e) {
					throw new AggregatorRuntimeException(e);
				}
			}
			else {
				try {
					table = XTable.cFactory.open(dir);
				}
				catch (IOException e) {
					throw new AggregatorRuntimeException(e);
				}
			}
		}
		
		return table;
	}
	/**
	 * Chooses the cache manager's directory for unnamed tables and storageRoot/tableName for named
	 * ones.
	 */
	private File getDirectory() {
		return (tableName == null ? ColumnStoreCacheManager.instance().getTableDirectory(config) : new File(getStorageRoot(), tableName));
	}
	
	@Override
	public List<? extends IAggregationField> getAvailableFields() {
		if (fields == null) {
			List<IAggregationField> retval = CollectionUtilities.createArrayList();
			
			retval.add(rowField);
			for (XColumnDefinition column : getTable().getColumns()) {
				retval.add(new ColumnStoreField(this, column));
			}
			fields = retval;
		}
		
		return fields;
	}
	/**
	 * Linear search by exact name over the available fields; returns null when none matches.
	 */
	public IAggregationField getField(String name) {
		for (IAggregationField field : getAvailableFields()) {
			if (field.getName().equals(name)) return field;
		}
		
		return null;
	}
	public String getName() {
		return getLabel();
	}
	/**
	 * The row field yields one consecutive integer per row matching the qualifier. Other fields
	 * return the distinct grouped values, with dates turned back into Date and sorted by the
	 * quantizer's sort. Both paths throw AggregatorTooManyRowsException when there are more than
	 * maxitems values.
	 */
	public QuantizedValues getUniqueValues(ColumnStoreField field, ColumnQuantizer quantizer, XQualifierTerm qual, int maxitems) {
		List<?> values;
		
		if (field instanceof ColumnStoreRowField) {
			// Special case for the row field
			values = new ConsecutiveIntegerList(getTable().count(compileQualifier(qual)));
			if (values.size() > maxitems) { 
				throw new AggregatorTooManyRowsException(Printf.format(Messages.getString("ColumnStore_TooManyItems"), maxitems)); 
			}
			
			return new QuantizedValues(values, true);
		}
		else {
			// Asking for maxitems + 1 values lets overflow be detected without fetching
			// everything: with maxitems 100, up to 101 values come back, and 101 triggers the
			// exception.
			values = getTable().getUniqueValues(quantizer.createGrouping(field, false).getExpression(), compileQualifier(qual), maxitems + 1, true);
			if (values.size() > maxitems) {
				throw new AggregatorTooManyRowsException(Printf.format(Messages.getString("ColumnStore_TooManyItems"), maxitems));
			}
			
			// Account for dates.
			if (field.getType() == DataType.Date) {
				values = CollectionUtilities.convertToList(values, new DateConverter());
			}
			
			values = Sorter.sort(values, quantizer.getSort());
			
			return new QuantizedValues(values, true);
		}
	}
	
	/**
	 * Turns the argument at index into a store expression. A field becomes a column reference. A
	 * string goes through the comparator's processArgument for that index. An Integer stays an
	 * integer constant because it is tested before Number; other numbers become doubles, and a
	 * Date becomes a SimpleDate. Anything else throws IllegalStateException.
	 */
	private XExpression resolveExpression(List<com.sytalin.aggregation.core.api.qualifier.XExpression> expressions, Comparator comparator, int index) {
		com.sytalin.aggregation.core.api.qualifier.XExpression expresion = expressions.get(index);
		
		if (expresion instanceof com.sytalin.aggregation.core.api.qualifier.XExpression.Field) {
			return XColumnReference.cFactory.create(((ColumnStoreField)((com.sytalin.aggregation.core.api.qualifier.XExpression.Field)expresion).getField()).getColumnDefinition());
		}
		else {
			Object value = ((com.sytalin.aggregation.core.api.qualifier.XExpression.Value)expresion).getValue();
			if (value instanceof String) return XConstant.cFactory.create(comparator.processArgument(index, (String)value)); else
			if (value instanceof Integer) return XConstant.cFactory.create((Integer)value); else
			if (value instanceof Number) return XConstant.cFactory.create(((Number)value).doubleValue()); else
			if (value instanceof Date) {
				Calendar c = Calendar.getInstance();
				c.setTime((Date)value);
				SimpleDate date = SimpleDate.create(c);
				
				return XConstant.cFactory.create(date);
			}
			throw new IllegalStateException("Bad value: " + value);
		}
	}

	/**
	 * A null qualifier compiles to null, meaning no filter. And/Or terms compile each child
	 * recursively, and comparator terms compare argument 0's expression against arguments from
	 * index 1 on. Negated comparators are built from their positive form wrapped in XNot.
	 */
	private XExpression compileQualifier(XQualifierTerm qual) {
		if (qual == null) return null;
		
		XExpression result;
		if (qual instanceof XLogicalQualifierTerm) {
			XLogicalQualifierTerm l = (XLogicalQualifierTerm)qual;
			
			List<XQualifierTerm> temp = l.getTerms();
			List<XExpression> subs = CollectionUtilities.createArrayList(temp.size());
			
			// Walk the children
			for (XQualifierTerm s : temp) {
				subs.add(compileQualifier(s));
			}
			
			if (l.getType() == XLogicalQualifierTerm.Type.And) {
				result = XLogical.cFactory.create(XLogical.Op.And, subs.toArray(new XExpression[subs.size()]));
			}
			else {
				result = XLogical.cFactory.create(XLogical.Op.Or, subs.toArray(new XExpression[subs.size()]));
			}
		}
		else if (qual instanceof XComparatorQualifierTerm) {
			XComparatorQualifierTerm cq = (XComparatorQualifierTerm)qual;
			
			Comparator c = cq.getComparator();
			XExpression groupExp;
			// When argument 0 is a grouped field, the comparison is made on the quantized grouping
			// expression rather than on the raw column values.
			if (cq.getArguments().get(0) instanceof com.sytalin.aggregation.core.api.qualifier.XExpression.GroupedField) {
				ColumnQuantizer cquant = (ColumnQuantizer)((com.sytalin.aggregation.core.api.qualifier.XExpression.GroupedField)cq.getArguments().get(0)).getQuantizer();
				
				groupExp = cquant.createGrouping((ColumnStoreField)cq.getField(), false).getExpression();
			}
			else {
				groupExp = XColumnReference.cFactory.create(((ColumnStoreField)cq.getField()).getColumnDefinition());
			}
			
			if (c == Comparator.Between || c == Comparator.NotBetween) {
				// Between takes its lower and upper bounds from arguments 1 and 2.
				result = XBetween.cFactory.create(groupExp, resolveExpression(cq.getArguments(), c, 1), resolveExpression(cq.getArguments(), c, 2));
				
				if (c == Comparator.NotBetween) {
					result = XNot.cFactory.create(result);
				}
				
			}
			else if (c == Comparator.Like || c == Comparator.NotLike) {
				result = XLike.cFactory.create(groupExp, resolveExpression(cq.getArguments(), c, 1));
				
				if (c == Comparator.NotLike) {
					result = XNot.cFactory.create(result);
				}
			}
			else if (c == Comparator.IsNull || c == Comparator.IsNotNull) {
				result = XIsNull.cFactory.create(groupExp);
				
				if (cq.getComparator() == Comparator.IsNotNull) {
					result = XNot.cFactory.create(result);
				}
				
			}
			else if (c == Comparator.In || c == Comparator.NotIn) {
				// Every argument after the first is an IN item: four arguments give three items,
				// taken from indices 1 to 3.
				XExpression[] items = new XExpression[cq.getArguments().size() - 1];
				for (int i = 0; i < items.length; i++) {
					items[i] = resolveExpression(cq.getArguments(), c, i + 1);
				}
				
				result = XIn.cFactory.create(groupExp, items);
				
				if (c == Comparator.NotIn) {
					result = XNot.cFactory.create(result);
				}
			}
			else {
				XExpression other = resolveExpression(cq.getArguments(), c, 1);
				
				XComparator.Comp comp;
				switch (c) {
					case EqualTo: case NotEqualTo:
						comp = XComparator.Comp.EqualTo;
						break;
					case GreaterThan: comp = XComparator.Comp.GreaterThan; break;
					case GreaterThanOrEqualTo: comp = XComparator.Comp.GreaterThanOrEqualTo; break;
					case LessThan: comp = XComparator.Comp.LessThan; break;
					case LessThanOrEqualTo: comp = XComparator.Comp.LessThanOrEqualTo; break;
					
					// Comparators not handled by the branches above have no store equivalent and
					// raise IllegalStateException.
					default: throw new IllegalStateException("Shouldn't get here: " + c);
				}
				
				result = XComparator.cFactory.create(groupExp, comp, other);
				
				// NotEqualTo is built as a negated EqualTo
				if (c == Comparator.NotEqualTo) {
					result = XNot.cFactory.create(result);
				}
			}
		}
		else {
			// Qualifier term types other than logical and comparator terms are not supported.
			throw new IllegalArgumentException("HUH?");
		}
		
		// The term's own negation flag is applied last, on top of any comparator negation: a
		// NotEqualTo term with the flag set ends up as Not(Not(EqualTo)).
		if (qual.getIsNot()) return XNot.cFactory.create(result);
		
		return result;
	}
	
	/**
	 * If any quantized field is the row field, nothing is aggregated: no groupings are passed, and
	 * each summarized field becomes a plain column reference, so one result row comes back per
	 * matching stored row. Quantizers that return a null grouping are skipped and get no index.
	 */
	public IQueryResults<ResultField> query(List<QuantizedField> quantizedFields,
			List<SummarizedField> summarizedFields, XQualifierTerm qual) {
		final Map<ResultField, Integer> indices = CollectionUtilities.createHashMap();
		
		final XQueryResults results;
		boolean aggregate = true;
		for (QuantizedField field : quantizedFields) {
			if (field.getField() instanceof ColumnStoreRowField) {
				aggregate = false;
				break;
			}
		}
		
		XExpression qualifier = compileQualifier(qual);
		
		if (aggregate) {
			List<XGrouping> groups = CollectionUtilities.createArrayList(quantizedFields.size());
			List<XExpression> expressions = CollectionUtilities.createArrayList(quantizedFields.size() + summarizedFields.size());
			
			// Indices follow the expression order, quantized fields first and then summarized
			// ones, so each map entry points at its own result column.
			Integer index = 0;
			for (QuantizedField qfield : quantizedFields) {
				XGrouping grouping = ((ColumnQuantizer)qfield.getQuantizer()).createGrouping((ColumnStoreField)qfield.getField(), qfield.isAutoSummarize());
				if (grouping != null) {
					groups.add(grouping);
					expressions.add(grouping.getExpression());
					indices.put(qfield, index++);
				}
			}
			
			for (SummarizedField field : summarizedFields) {
				expressions.add(((XColumnSummarizer)field.getSummarizer()).createSummarization(field.getField()));
				indices.put(field, index++);
			}
			
			// Go query the table
			results = getTable().query(expressions, qualifier, groups);
		}
		else {
			List<XExpression> expressions = CollectionUtilities.createArrayList();
			
			Integer index = 0;
			for (QuantizedField qfield : quantizedFields) {
				XGrouping grouping = ((ColumnQuantizer)qfield.getQuantizer()).createGrouping((ColumnStoreField)qfield.getField(), qfield.isAutoSummarize());
				if (grouping != null) {
					expressions.add(grouping.getExpression());
					indices.put(qfield, index++);
				}
			}
			
			for (SummarizedField field : summarizedFields) {
				expressions.add(XColumnReference.cFactory.create(((ColumnStoreField)field.getField()).getColumnDefinition()));
				indices.put(field, index++);
			}
			
			// Go query the table
			results = getTable().query(expressions, qualifier);
		}
		
		// Wraps the store results. A field with no index, such as the row field or a skipped
		// quantized field, reads as the running row counter, which is 1 after the first nextRow
		// and 0 after rewind.
		return new IQueryResults<ResultField>() {
			int row = 0;

			DateConverter converter = new DateConverter(); 
			public int getRowCount() {
				return results.getRowCount();
			}
			public void rewind() {
				row = 0;
				results.rewind();
			}
			public boolean nextRow() {
				row++;
				return results.nextRow();
			}
			public Object getValue(ResultField field) {
				Integer index = indices.get(field);
				if (index == null) return row;
				
				Object value = results.getField(index);
				// Summary-row cells in that column read as "__ALL__" in place of their stored
				// value.
				if (results.isSummaryRow(index)) return "__ALL__";
				
				// Store dates come back as SimpleDate and are turned into Date; other values pass
				// through unchanged.
				value = converter.convert(value);
				
				return value;
			}
			
			public void dispose() {
			}
		};
	}
	
	/**
	 * Both caches are dropped first. An unnamed, cache-backed table has its directory cleared,
	 * listeners are told, and then it is rebuilt from the source at once. A named table only
	 * notifies listeners, and the next getTable reopens its existing directory.
	 */
	public void refresh() {
		table = null;
		fields = null;
		if (tableName == null) {
			ColumnStoreCacheManager.instance().clearTableDirectory(config);
			for (Listener listener : getListenerArray(Listener.class)) {
				listener.dataDidRefresh(this);
			}
			
			getTable();
		}
		else {
			for (Listener listener : getListenerArray(Listener.class)) {
				listener.dataDidRefresh(this);
			}
		}
	}
	public IAggregationRowField getRowField() {
		return rowField;
	}
	public boolean isFastUpdate() {
		return true;
	}
	
	public IAggregationField resolveField(IAggregationField field) {
		return getField(field.getName());
	}
	
	/**
	 * Turns SimpleDate values into Date through a Calendar held by each converter, and returns any
	 * other object unchanged.
	 */
	protected static class DateConverter implements Converter<Object, Object> {
		Calendar cal = Calendar.getInstance();
		
		public Object convert(final Object object) {
			if (object instanceof SimpleDate) {
				SimpleDate value = (SimpleDate)object;
			
				// clear resets the time fields, so the resulting Date carries only the date set on
				// the next line.
				cal.clear();
				cal.set(value.getYear(), value.getMonth(), value.getDay() + 1);
				return cal.getTime();
			}
			return object;
		}
	}
	/**
	 * The table name defaults to null, which gives a cache-backed table.
	 */
	public static class Factory implements XTwoDimensionalDataAggregatedDataSource.Factory {
		public XTwoDimensionalDataAggregatedDataSource create(ITwoDimensionalDataSource source) {
			return create(null, source);
		}
		public XTwoDimensionalDataAggregatedDataSource create(String tableName, ITwoDimensionalDataSource source) {
			return new ColumnStoreAggregatedDataSource(tableName, source);
		}
		public XTwoDimensionalDataAggregatedDataSource create() {
			return new ColumnStoreAggregatedDataSource();
		}
		public boolean created(Object object) {
			// Matches only this exact class, so instances of subclasses are not reported as
			// created here.
			if (object.getClass() == ColumnStoreAggregatedDataSource.class) return true;
			return false;
		}
		public String getLabel() {
			return Messages.getString("ColumnStoreDataSource_FactoryLabel");
		}
		public Class<? extends XTwoDimensionalDataAggregatedDataSource> getProducedType() {
			return ColumnStoreAggregatedDataSource.class;
		}
	}
	
	@Override
	public boolean isEquivalentTo(final IAggregatedDataSource obj) {
		if (!super.isEquivalentTo(obj)) return false;
		
		final ColumnStoreAggregatedDataSource other = (ColumnStoreAggregatedDataSource) obj;
		if (config == null) {
			if (other.config != null)
				return false;
		} else if (!config.equals(other.config))
			return false;
		if (tableName == null) {
			if (other.tableName != null)
				return false;
		} else if (!tableName.equals(other.tableName))
			return false;
		return true;
	}

	
	/**
	 * Persisted table name; values starting with "DATA_" are dropped on load by setXMLTagValue.
	 */
	private static final XMLTag sTableNameTag = new XMLStringTag("name");
	/**
	 * Key inside config that holds the source factory's registered name.
	 */
	private static final String sDataSourceNameTag = "DataSourceName";
	/**
	 * Persisted source configuration map.
	 */
	private static final XMLTag s2DDataConfigurationTag = new XMLMapTag("data-config", String.class, null);	
}
