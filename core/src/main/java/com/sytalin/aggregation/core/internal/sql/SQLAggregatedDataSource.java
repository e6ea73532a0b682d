/*
 * Exposes a JDBC database as an aggregation source: it keeps connection settings, an optional
 * catalog and schema, a list of primary tables (or a single SQL view) and a list of implied tables
 * reached through joins, and it turns aggregation requests into SQL. query, getGroupedValues and
 * getRowValues each call createJoinClause before writing any column SQL, because that call fills
 * the alias map (t0, t1, …) that the quantizer, summarizer and qualifier SQL then read. query
 * returns a lazy cursor over a UNION ALL of grouped selects, while getGroupedValues and
 * getRowValues consume their whole result inside a try-with-resources block. Setters post
 * ValueChange records and notify listeners unless notification is suppressed. Connection, schema
 * and catalog changes drop the cached dialect or database metadata, so these are rebuilt lazily on
 * next use. The XML tag methods store and restore the same state.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.AggregatorConnectionException;
import com.sytalin.aggregation.core.api.AggregatorOperationFailedException;
import com.sytalin.aggregation.core.api.AggregatorTooManyRowsException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IIdentityQuantizer;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.IQueryResults;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.QuantizedValues;
import com.sytalin.aggregation.core.api.QueryField;
import com.sytalin.aggregation.core.api.ResultField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierExpression;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.api.sql.AggregatorSQLException;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationJoinTable;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;
import com.sytalin.aggregation.core.iapi.AggregationUtils;
import com.sytalin.aggregation.core.iapi.ConsecutiveIntegerList;
import com.sytalin.aggregation.core.iapi.sql.XInternalSQLAggregatedDataSource;
import com.sytalin.aggregation.core.internal.PrimaryKeyLabelQuantizer;
import com.sytalin.aggregation.core.internal.sql.dialect.DialectRegistry;
import com.sytalin.datalink.core.iapi.source.jdbc.ConnectionUtilities;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.iapi.QInternalModel;
import com.subx.general.core.api.change.ValueChange;
import com.subx.general.core.api.collection.NameValuePair;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.IndirectNotifier;
import com.subx.general.core.api.progress.TaskProgress;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.subx.general.core.iapi.XCloneContext;
import com.subx.general.core.iapi.change.ChangeList;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.logging.StaticLoggerFactory;
import com.subx.general.core.iapi.util.StringUtilities;
import com.subx.general.core.iapi.xml.XMLListTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.core.iapi.xml.XMLStringTag;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.ForbiddenUrlException;
import com.subx.general.data.core.api.IUrlBasedDataSource;
import com.subx.general.data.core.api.auth.IAuthInfoContext;
import com.subx.general.data.core.iapi.jdbc.AbstractJDBCDataSource;
import com.subx.general.data.core.iapi.jdbc.JDBCConnectionException;
import com.subx.general.data.core.iapi.jdbc.JDBCUtilities;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.subx.jdbc.core.api.DriverNotFoundException;
import com.subx.jdbc.core.iapi.CancelableQuery;
import com.subx.jdbc.core.iapi.meta.Database;
import com.subx.jdbc.core.iapi.meta.DatabaseCatalog;
import com.subx.jdbc.core.iapi.meta.DatabaseSchema;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Inherits URL and connection handling from the shared JDBC source, and reads and writes the
 * inherited connectionInfo and connectionName fields directly.
 */
public class SQLAggregatedDataSource extends AbstractJDBCDataSource implements XInternalSQLAggregatedDataSource {

	
	private static final Logger logger = StaticLoggerFactory.getLogger(SQLAggregatedDataSource.class);
	
	/**
	 * Catalog handed to DatabaseCatalog when metadata is built; setCatalog closes the cached
	 * metadata so the next getDatabaseSchema call uses the new value.
	 */
	protected String catalog;
	
	/**
	 * Schema handed to DatabaseSchema and to each table's query string; null means no schema, and
	 * setSchema turns an empty string into null.
	 */
	protected String schema;
	
	/**
	 * User-visible name; splitTable also uses it as the prefix of each new source's label.
	 */
	protected String label;
	
	/**
	 * Stored under the auto-join tag. When set, isEquivalentTo compares only table names and
	 * requires that neither source has custom fields.
	 */
	protected boolean autoDiscoverJoins;
	/**
	 * Builds sources from a table name or from view SQL. created() is true only when the object's
	 * class is exactly SQLAggregatedDataSource, so subclasses are not counted.
	 */
	public static class Factory implements XSQLAggregatedDataSource.Factory
	{
		public XSQLAggregatedDataSource create(String label, ConnectionInfo connectionInfo, String catalog, String schema, String table, boolean maxRowsEnabled, int maxRowsValue)
		{
			return new SQLAggregatedDataSource(label, connectionInfo, catalog, schema, table, maxRowsEnabled, maxRowsValue);
		}
		
		public XSQLAggregatedDataSource createWithView(String label, ConnectionInfo connnectionInfo, String viewSql)
		{
			return new SQLAggregatedDataSource(label, connnectionInfo, viewSql);
		}
		
		public XSQLAggregatedDataSource create()
		{
			return new SQLAggregatedDataSource();
		}

		public boolean created(Object object)
		{
			return object.getClass() == SQLAggregatedDataSource.class;
		}

		public String getLabel()
		{
			return Messages.getString("SQLAggregatedDataSource_FactoryLabel"); //$NON-NLS-1$
		}

		public Class<? extends XSQLAggregatedDataSource> getProducedType()
		{
			return SQLAggregatedDataSource.class;
		}

	}	
	
	//--------------------------------------------------------------------
	// Members
	
	protected ChangeList<SQLAggregationMasterTable> tables = ChangeList.create();
	
	/**
	 * Tables added on demand by forceTable, kept apart from the primary tables list (whose first
	 * entry is the main table). getTable(String) searches this list after the primary list, it is
	 * stored under the hidden-tables tag, and refresh may drop entries that fail to reload.
	 */
	protected ChangeList<SQLAggregationMasterTable> impliedTables = ChangeList.create();
	
	/**
	 * Resolved from the URL by getDialect and reset by clear(), so a connection change picks a
	 * matching dialect on the next call.
	 */
	protected transient ISQLDialect dialect;

	/**
	 * Built lazily by getDatabaseSchema; closeDatabase closes its Database before dropping it.
	 */
	protected transient DatabaseSchema databaseSchema;
	
	/**
	 * Holds both general and table-specific listeners; clone gives each copy its own notifier so
	 * listeners are not shared.
	 */
	protected transient IndirectNotifier notifier = new IndirectNotifier();
	
	/**
	 * While true, notifyChanged and refresh make no listener callbacks; tableChanged still informs
	 * table listeners before its own notifyChanged call.
	 */
	protected transient boolean suppressNotification = false;
	
	/**
	 * When non-null, resolveUrl resolves the connection through this model instead of using the
	 * superclass logic.
	 */
	private QModel model;
	
	public SQLAggregatedDataSource()
	{
	}
	
	/**
	 * The view becomes the only table; catalog and schema stay null.
	 */
	private SQLAggregatedDataSource(String label, ConnectionInfo connnectionInfo, String viewSql)
	{
		this.label = label;
		this.connectionInfo = connnectionInfo;
		tables.add(new SQLAggregationView(this, viewSql));
	}
	
	/**
	 * A null table name leaves the table list empty, so getTable() returns null until a table is
	 * set.
	 */
	private SQLAggregatedDataSource(String label, ConnectionInfo connectionInfo, String catalog, String schema, String table, boolean maxRowsEnabled, int maxRowsValue)
	{
		this.label = label;
		this.connectionInfo = connectionInfo;
		this.catalog = catalog;
		this.schema = schema;
		if (table != null)
			tables.add(new SQLAggregationMasterTable(this, table, maxRowsEnabled, maxRowsValue));
	}
	
	/**
	 * Builds three fixed entries (the first carries only a label) and adds the max-rows value as a
	 * fourth entry only when some primary table has max rows enabled.
	 */
	public NameValuePair[] getDescription()
	{
		List<NameValuePair> description = Stream.of(new NameValuePair(Messages.getString("SQLAggregatedDataSource_Field1")), //$NON-NLS-1$
																	new NameValuePair(Messages.getString("SQLAggregatedDataSource_Field2"), getUrl()), //$NON-NLS-1$
																	new NameValuePair(Messages.getString("SQLAggregatedDataSource_Field3"), getTableNames())) //$NON-NLS-1$
																	.collect(Collectors.toList());
		if(isMaxRowsEnabled())
		{
			description.add(new NameValuePair(Messages.getString("SQLAggregatedDataSource_MaxRowsSetting"), getMaxRowsValue())); //$NON-NLS-1$
		}
		return description.toArray(new NameValuePair[0]);							
	}
	
	/**
	 * A connection counts as usable only if it is open and answers isValid within 30 seconds; any
	 * Throwable raised by these checks is reported as invalid rather than thrown.
	 */
	protected boolean isValid(Connection connex)
	{
		try
		{
			if(connex.isClosed() || !connex.isValid(30))
				return false;
			return true;
		}
		catch(Throwable e)
		{
			return false;
		}
	}
	
	/**
	 * The URL is resolved before the connection-information check, so resolveUrl's allow check
	 * runs even when null is returned for a source without connection information.
	 */
	public Connection getConnection(IAuthInfoContext context) throws JDBCConnectionException, DriverNotFoundException
	{
		String url = resolveUrl();
		if(hasConnectionInformation())
		{
			Connection connex = JDBCUtilities.getConnection(url, connectionInfo.getDriver(), context);
			logger.debug("Connecting {}", connex);
			return connex;
		}
		return null;
	}

	@Override
	public String resolveUrl() throws ForbiddenUrlException, JDBCConnectionException
	{
		// With a model, the connection name is resolved first and the URL is computed from
		// connectionInfo against that model; a null connectionInfo gives a null URL that still
		// goes through the allow check. The thrown exception reports getUrl(), not the resolved
		// URL.
		if(model != null)
		{
			resolveConnectionName();
			String url = connectionInfo != null ? ConnectionUtilities.resolveConnection(connectionInfo, (QInternalModel)model) : null;
			
			if(!IUrlBasedDataSource.isAllowed(url))
				throw ForbiddenUrlException.create(getUrl());
			
			return url;
		}
		else
			return super.resolveUrl();
	}
	
	public String getLabel()
	{
		return label;
	}
	
	public void setLabel(String value)
	{
		// Equal values, including two nulls, post nothing and notify nobody.
		if(!Objects.equals(value, label))
		{
			new ValueChange(label, value, lbl -> label = lbl).post();
			notifyChanged();
		}
	}
	
	/**
	 * A different connection runs clear() inside the posted change to drop the cached dialect and
	 * metadata, then empties both table lists and the connection name, because tables read from
	 * the old database no longer apply.
	 */
	public void setConnectionInfo(ConnectionInfo connectInfo)
	{
		if(!Objects.equals(connectInfo, connectionInfo))
		{
			ValueChange.post(connectionInfo, connectInfo, c -> { this.connectionInfo = c; clear(); });
			clearTables();
			setConnectionName(null);
			notifyChanged();
		}
	}
	
	public void setConnectionName(String name)
	{
		if(!Objects.equals(connectionName, name))
		{
			// The URL is captured before the change so that tables are cleared only when the new
			// name yields a different getUrl() result; renaming to a name with the same URL keeps
			// the tables.
			String url = getUrl();
			new ValueChange(connectionName, name, value -> { super.setConnectionName(value); clear(); }).post();
			if(!Objects.equals(url, getUrl()))	
			{
					clearTables();
			}
			notifyChanged();
		}
	}
	
	/**
	 * Closes the cached metadata's Database and forgets it; getDatabaseSchema rebuilds it on
	 * demand.
	 */
	protected void closeDatabase()
	{
		if(databaseSchema != null)
			databaseSchema.getDatabase().close();
		databaseSchema = null;
	}
	
	/**
	 * Besides the superclass cleanup, drops cached metadata and the dialect so both are resolved
	 * again for the current connection.
	 */
	@Override
	protected void clear()
	{
		super.clear();
		closeDatabase();
		dialect = null;
	}
	
	/**
	 * Sends no notification; callers call notifyChanged themselves.
	 */
	protected void clearTables()
	{
		tables.clear();
		impliedTables.clear();
	}
	
	@Override
	public void setModel(QModel model)
	{
		this.model = model;
	}
	
	@Override
	public QModel getModel()
	{
		return model;
	}

	/**
	 * The new flag is stored before notifyImmediately is checked, so notifyChanged sees the new
	 * value; with suppress=true and notifyImmediately=true nothing is sent.
	 */
	@Override
	public void setSuppressNotification(boolean suppress, boolean notifyImmediately)
	{
		ValueChange.post(suppressNotification, suppress, s -> suppressNotification = s);
		if(notifyImmediately)
			notifyChanged();
	}
	
	/**
	 * Only IAggregatedDataSource listeners are told here; table-specific listeners are reached
	 * through tableChanged.
	 */
	protected void notifyChanged()
	{
		if(!suppressNotification)
			for(IAggregatedDataSource.Listener listener : notifier.getListenerArray(IAggregatedDataSource.Listener.class))
				listener.dataSourceDidChange(this);
	}
	
    @Override
	public boolean isAutoDiscoverJoins()
	{
		return autoDiscoverJoins;
	}
     
    /**
     * Posts a change and notifies on every call, even when the value is the same.
     */
    @Override
	public void setAutoDiscoverJoins(boolean autoDiscover)
	{
		new ValueChange(this.autoDiscoverJoins, autoDiscover, value -> { this.autoDiscoverJoins = value;} ).post();
		notifyChanged();

	}
    
	@Override
	public String getSchema()
	{
		return schema;
	}
	
	@Override
	public void setSchema(String value)
	{
		// An empty schema name is stored as null, so "" and null compare equal in isEquivalentTo.
		if(StringUtilities.isNullorEmpty(value))
			value = null;
        // Closing the metadata inside the change means undoing or redoing it also drops the cache
        // built for the other schema.
        new ValueChange(this.schema, value, scm -> { this.schema = scm; closeDatabase(); }).post();
		notifyChanged();
	}
	
	
	@Override
	public String getCatalog()
	{
		return catalog;
	}
	
	/**
	 * Unlike setSchema, an empty catalog string is stored as given.
	 */
	@Override
	public void setCatalog(String catalog)
	{
		ValueChange.post(this.catalog, catalog, c -> { this.catalog = c; closeDatabase(); });
		notifyChanged();
	}
	
	/**
	 * The first primary table is the main one; null when no table or view is set.
	 */
	@Override
	public XSQLAggregationTable getTable()
	{
		return tables.isEmpty() ? null : tables.get(0);
	}
	
	@Override
	public List<SQLAggregationMasterTable> getAvailableTables()
	{
		return Collections.unmodifiableList(tables);
	}
	
	/**
	 * Returns SQL only when the main table is a view; plain tables give null.
	 */
	@Override
	public String getSQL()
	{
		return getTable() instanceof SQLAggregationView ? ((SQLAggregationView)getTable()).getSQL() : null;
	}
	
	@Override
	public void setSQL(String sql)
	{
		// Null or unchanged SQL is ignored. Otherwise every table is replaced by one view, and the
		// schema is reset and the metadata closed, since view SQL is not tied to a schema.
		if(sql != null && !sql.equals(getSQL()))
		{
			tables.clear();
			impliedTables.clear();
			schema = null;
			closeDatabase();
			tables.add(new SQLAggregationView(this, sql));
			notifyChanged();
		}
	}
	
	/**
	 * Primary tables win over implied tables with the same name; name must be non-null because
	 * name.equals is called.
	 */
	@Override
	public SQLAggregationMasterTable getTable(String name)
	{
		for(SQLAggregationMasterTable table : tables)
			if(name.equals(table.getName()))
				return table;
		for(SQLAggregationMasterTable table : impliedTables)
			if(name.equals(table.getName()))
				return table;
		return null;
	}
	
	/**
	 * Maps a table that may belong to another source onto this source. A view maps to the main
	 * table. A master table maps to a view in this source, or to a primary table with the same
	 * name, and otherwise falls back to the main table. A join table is rebuilt by joining the
	 * same columns onto the corresponding parent.
	 */
	protected SQLAggregationTable findCorrespondingTable(SQLAggregationTable table)
	{
		if(table instanceof SQLAggregationView)
			return !tables.isEmpty() ? tables.get(0) : null;
		else if(table instanceof SQLAggregationMasterTable)
		{
			SQLAggregationMasterTable primary = (SQLAggregationMasterTable)getTable();
			// findAny on a sequential stream takes the first match in list order, so a view is
			// chosen over a same-named table only when it comes earlier.
			return tables.stream()
										.filter(t -> t instanceof SQLAggregationView || Objects.equals(table.getName(), t.getName()))
										.findAny()
										.orElse(primary);
		}
		else if(table instanceof SQLAggregationJoinTable)
		{
			SQLAggregationJoinTable jt = (SQLAggregationJoinTable)table;
			SQLAggregationTable parent = jt.getParentTable();
			String parentColumn = jt.getParentColumn();
			String childColumn = jt.getChildColumn();
			XSQLAggregationJoinTable.Relationship r = jt.getRelationship();
			
			// Recurses up the join chain; when the parent maps to a view, the view itself is
			// returned because no join is added to a view, and a null parent gives null.
			SQLAggregationTable myParent = findCorrespondingTable(parent);
			if(myParent != null && !(myParent instanceof SQLAggregationView))
				return myParent.join(parentColumn, jt.getChildTable().getName(), childColumn, r);
			return myParent;
		}
		else
			return null;
	}
	
	/**
	 * True when the table is held in either the primary or the implied list.
	 */
	public boolean hasTable(SQLAggregationTable table)
	{
		return tables.contains(table) || impliedTables.contains(table);
	}
	
	/**
	 * Returns an existing table of that name; otherwise creates an implied table with the source's
	 * current max-rows settings, stores it and notifies listeners.
	 */
	public SQLAggregationMasterTable forceTable(String name)
	{
		SQLAggregationMasterTable master = getTable(name);
		if(master == null)
		{
			for(SQLAggregationMasterTable table : impliedTables)
				if(name.equals(table.getName()))
					return table;
			master = new SQLAggregationMasterTable(this, name, isMaxRowsEnabled(), getMaxRowsValue());
			impliedTables.add(master);
			notifyChanged();
		}
		return master;
	}
	
	@Override
	public boolean canAddTable()
	{
		return canModify();
	}
	
	@Override
	public boolean canRemoveTable()
	{
		return canModify();
	}
	
	@Override
	public void setTable(String name)
	{
		// A view is replaced even when the name matches, so setTable switches a view source back
		// to a plain table. Both lists are emptied because implied tables and joins belong to the
		// old table.
		if(!Objects.equals(name, getTableName()) || getTable() instanceof SQLAggregationView)
		{
			tables.clear();
			impliedTables.clear();
			tables.add(new SQLAggregationMasterTable(this, name, isMaxRowsEnabled(), getMaxRowsValue()));
			notifyChanged();
		}
	}
	
	@Override
	public void addTable(String table)
	{
		// Throws when modification is not permitted; otherwise it behaves like setTable and
		// replaces the existing tables.
		cCanModifyDataSource.assertPermission(this, null);
		setTable(table);
	}
	
	@Override
	public void removeTable(String name)
	{
		// Acts only when name matches the main table, and then clears implied tables too.
		if(Objects.equals(getTableName(), name))
		{
			clearTables();
			notifyChanged();
		}
	}
	
	@Override
	public List<String> getTableNames()
	{
		return tables.stream().map(table -> table.getName()).collect(Collectors.toList());
	}
	
	@Override
	public String getTableName()
	{
		return getTable() != null ? getTable().getName() : null;
	}

	/**
	 * A field fits when it comes from an equivalent source and, if other fields are already
	 * chosen, shares a root table with at least one of them. For example, a field on a join of
	 * orders fits beside a field of orders itself, but not beside a field whose root is another
	 * primary table. Every field in currentFields is cast to SQLField.
	 */
	@Override
	public boolean isCompatibleField(Set<IAggregationField> currentFields, IAggregationField field)
	{
		if(field instanceof SQLField && isEquivalentTo(field.getSource()))
		{
			if(currentFields.isEmpty())
				return true;
			
			SQLField sField = (SQLField)field; 
			SQLAggregationTable table = sField.getTable();
			// Climbs parent links until the master table or view at the root of the join chain.
			while(table instanceof SQLAggregationJoinTable)
				table = ((SQLAggregationJoinTable)table).getParentTable();

			for(IAggregationField fld : currentFields)
			{
				SQLAggregationTable table1 = ((SQLField)fld).getTable();
				while(table1 instanceof SQLAggregationJoinTable)
					table1 = ((SQLAggregationJoinTable)table1).getParentTable();
				
				if(table.equals(table1))
					return true;
			}

			return false;
		}
		else
			return false;
	}
	
	/**
	 * Built lazily from the current catalog and schema and reused until closeDatabase drops it.
	 */
	public DatabaseSchema getDatabaseSchema()
	{
		if(databaseSchema == null)
		{
			DatabaseCatalog catalog = new DatabaseCatalog(this, this.catalog);
			databaseSchema = new DatabaseSchema(catalog, schema);
		}
		return databaseSchema;
	}
	
	/**
	 * Builds one SELECT per allowed subset of quantized fields and joins them with UNION ALL, so a
	 * single query returns detail rows and rolled-up rows. When summarizing, the first column
	 * holds the subset's bitmask, and getValue uses it to report "__ALL__" for fields that were
	 * rolled up in the current row.
	 */
	public IQueryResults<ResultField> query(List<QuantizedField> quantizedFields, List<SummarizedField> summarizedFields, XQualifierTerm qualifier)
	{
		Map<ResultField, Integer> indices = new HashMap<ResultField, Integer>();
		Map<SQLAggregationTable, String> aliases = new HashMap<SQLAggregationTable, String>();
		Map<QuantizedField, QuantizedField> remapper = new HashMap<QuantizedField, QuantizedField>();
		
		// The caller's list is changed in place: foreign fields are swapped for this source's
		// field with the same name, and remapper points each swapped field back to the caller's
		// original so getValue can be called with the caller's fields.
		for(int ct = 0; ct < quantizedFields.size(); ct++)
		{
			QuantizedField qf = quantizedFields.get(ct);
			if(qf.getField().getSource() != this)
			{
				IAggregationField f = getTable().getField(qf.getField().getName());
				if(f == null)
					throw new AggregatorOperationFailedException("Incompatible field found in the query");
				QuantizedField mappedField = new QuantizedField(f, qf.getQuantizer().resolveIn(this), qf.isAutoSummarize());
				quantizedFields.set(ct, mappedField);
				remapper.put(mappedField, qf);
			}
			else
				remapper.put(qf, qf);
		}
		
		List<SQLField> joinFields = Stream.concat(quantizedFields.stream(), summarizedFields.stream())
																			.map(resultField -> (SQLField)resultField.getField())
																			.collect(Collectors.toList());
		// Must run before any column SQL is written, because it fills aliases with the table
		// aliases used below.
		String joinClause = createJoinClause(joinFields, qualifier, aliases);
		
		StringBuffer buffer = new StringBuffer();
		
		boolean summarize = true;
		// Bit i of filter is set when quantizedFields[i] must not be rolled up. For [A auto, B not
		// auto]: ct=1 gives filter=1, then ct=0 shifts it to 2, so filter=0b10 marks B.
		int filter = 0;
		for(int ct = quantizedFields.size() - 1; ct >= 0; ct--)
		{
			filter <<= 1;
			QuantizedField qf = quantizedFields.get(ct);
			if(!qf.isAutoSummarize())
				filter++;
			if(qf.getField() instanceof SQLRowField)
				summarize = false;
		}

		final boolean isSummarized = summarize;
		
		// start has one bit per quantized field, all set. When summarizing, flags counts down to 0
		// and covers every subset; a row field turns summarizing off, so end equals start and only
		// the full select is built.
		int start = (1 << quantizedFields.size()) - 1;
		int end = summarize ? 0 : start;
		for(int flags = start; flags >= end; flags--)
		{
			int index = 1;
			// Skips subsets that drop a field marked in filter. With filter=0b10 and start=3:
			// flags 3 and 2 are kept, and flags 1 and 0 are skipped because they lack B.
			if((flags != start) && (filter & ~flags) != 0)
				continue;
			if(flags < start)
				buffer.append(" UNION ALL "); //$NON-NLS-1$
			
			buffer.append("SELECT "); //$NON-NLS-1$
			
			StringBuffer groupBy = new StringBuffer();
			boolean first = true;
			// The bitmask literal becomes column 1 of every select, which is why nextRow reads
			// flags from column 1 and getValue shifts indices by one.
			if(summarize)
			{
				first = false;
				buffer.append(String.valueOf(flags));
			}
			
			for(int count = 0; count < quantizedFields.size(); count++)
			{
				QuantizedField qfield = quantizedFields.get(count);
				SQLField field =(SQLField)qfield.getField();
				
				// Row fields get no column and no index; getValue answers them from the row
				// counter.
				if(field instanceof SQLRowField)// Row fields are not selected as columns
					continue;
				
				if((flags & (1 << count)) != 0)
				{
					SQLQuantizer quantizer = (SQLQuantizer)qfield.getQuantizer();
					if(!first)
					{
						buffer.append(", ");//$NON-NLS-1$
						if(groupBy.length() > 0)
							groupBy.append(", "); //$NON-NLS-1$
					}
					// The alias map from createJoinClause decides which table alias qualifies the
					// column SQL.
					String quantizeSQL = quantizer.generateQuerySQL(field, aliases.get(field.getTable()));
					buffer.append(quantizeSQL);
					// Some dialects group by the q_n select alias and others need the full
					// expression repeated.
					if(getDialect().useAliasesInGroupBy())
					{
						buffer.append(" AS q_"); //$NON-NLS-1$
						buffer.append(count);
						groupBy.append("q_"); //$NON-NLS-1$
						groupBy.append(count);
					}
					else
						groupBy.append(quantizeSQL);
				}
				else
				{
					if(!first)
					{
						buffer.append(", ");//$NON-NLS-1$
					}
					// Rolled-up fields are filled with NULL so all UNION branches have the same
					// columns. Non-string types get a typed CAST so the database can reconcile the
					// column types across branches.
					if(qfield.getField().getType() != DataType.String && qfield.getQuantizer().getType(field) != DataType.String)
					{
						buffer.append("CAST(NULL AS ");//$NON-NLS-1$
						DataType resultType = qfield.getQuantizer().getType(field);
						switch(resultType)
						{
							case Integer:
								buffer.append(getDialect().getIntegerCastTypeName()).append(")");//$NON-NLS-1$
								break;
							case Double:
								buffer.append("FLOAT)"); //$NON-NLS-1$
								break;
							case Date:
							case DateTime:
								buffer.append("DATE)");//$NON-NLS-1$
								break;
						}
					}
					else
					{
						buffer.append("NULL");//$NON-NLS-1$
					}
				}
				
				// Column positions are recorded only on the first branch, which includes every
				// field, and are keyed by the caller's original field through remapper.
				if(flags == start)
					indices.put(remapper.get(qfield), index++);
				first = false;
			}
			
			for(SummarizedField sfield : summarizedFields)
			{
				SQLField field =(SQLField)sfield.getField();
				SQLSummarizer summarizer = (SQLSummarizer)sfield.getSummarizer();
				
				if(!first)
					buffer.append(", ");//$NON-NLS-1$
				// When summarizing, the summarizer's aggregate expression is used; otherwise the
				// raw column is selected row by row.
				if(summarize)
					buffer.append(summarizer.generateQuerySQL(field, aliases.get(field.getTable())));
				else
					buffer.append(field.getSQL(aliases.get(field.getTable())));
				if(flags == start)
					indices.put(sfield, index++);
				first = false;
			}
			
			// Table
			buffer.append(" FROM "); //$NON-NLS-1$
			buffer.append(joinClause);
			
			if(qualifier != null)
				buffer.append(' ').append(compileQualifier(qualifier, aliases));
			
			// GROUP BY is added only for summarized branches that select at least one grouping
			// column; the all-rolled-up branch has none and yields one total row.
			if(groupBy.length() > 0 && summarize)
			{
				buffer.append(" GROUP BY "); //$NON-NLS-1$
				buffer.append(groupBy);
			}
		}
		
		try
		{
			String queryString = buffer.toString();
			logger.debug("Executing query: {}", queryString);
			return new IQueryResults<ResultField>()
			{
				// The connection is opened when the cursor is created; failures to open it are
				// turned into AggregatorConnectionException by the catch below.
				Connection connection = getConnection();
				Statement statement;
				int row = 0;
				ResultSet rs;
				int flags;
				{
					// Creates the statement and runs the query at once. On any failure the
					// resources opened so far are closed before the exception is rethrown.
					try
					{
						statement = connection.createStatement();
						rewind();
					}
					catch(SQLException | RuntimeException e)
					{
						dispose();
						throw e;
					}
				}
				
				// The row count is not known in advance; callers iterate with nextRow instead.
				@Override
				public int getRowCount()
				{
					return -1;
				}
				
				@Override
				public Object getValue(ResultField field)
				{
					// Row fields return a 1-based counter that nextRow advances.
					if(field.getField() instanceof SQLRowField)
						return row;
					
					int index = indices.get(field);
					DataType type;
					// Without summarizing, quantized fields are read with the quantizer's type.
					// With summarizing, a quantized field whose bit is clear in the current row's
					// flags is reported as "__ALL__" instead of being read.
					if(!isSummarized)
						type = field instanceof QuantizedField ? ((SQLQuantizer)((QuantizedField)field).getQuantizer()).getType(field.getField()) : field.getField().getType();
					else if(field instanceof QuantizedField)
					{
						// Check if this field was summarized
						if((1 << (index - 1) & flags) == 0)
							return "__ALL__"; //$NON-NLS-1$
						SQLQuantizer quantizer = (SQLQuantizer)((QuantizedField)field).getQuantizer();
						type = quantizer.getType(field.getField());
					}
					else if(field instanceof SummarizedField)
					{
						// Integer-typed summary results are read with getDouble, so they come back
						// as Double values.
						SQLSummarizer summarizer = (SQLSummarizer)((SummarizedField)field).getSummarizer();
						DataType pType = summarizer.getResultType(field.getField());
						if(pType == DataType.Integer)
							type = DataType.Double;
						else
							type = pType;
					}
					else
						type = field.getField().getType();
					
					// Skips the leading bitmask column, which exists only in summarized queries.
					if(isSummarized)
						index++;
					try
					{
						return getFromResultSet(rs, index, type);
					}
					catch (SQLException e)
					{
						String message = MessageFormat.format(Messages.getString("SQLAggregatedDataSource.DataFetchError"), field.getField().getName());//$NON-NLS-1$
						throw new AggregatorOperationFailedException(message);
					}
				}
				
				@Override
				public boolean nextRow()
				{
					try
					{
						row++;
						if(!rs.next())
							return false;
						// The current branch's bitmask is kept so getValue can tell rolled-up
						// fields apart.
						if(isSummarized)
							flags = rs.getInt(1);
						return true;
					}
					catch (SQLException e)
					{
						throw new AggregatorSQLException(SQLAggregatedDataSource.this, queryString, e);
					}
				}

				@Override
				public void rewind()
				{
					try
					{
						row = 0;
						// Runs the query again on the same statement and resets the row counter,
						// so iteration starts over from the first row.
						rs = CancelableQuery.executeCancelableQuery(statement, queryString);
					}
					catch (SQLException e)
					{
						throw new AggregatorSQLException(SQLAggregatedDataSource.this, queryString, e);
					}
				}
				
				// Closes result set, statement and connection in that order; close errors are
				// ignored, so dispose can be called more than once.
				@Override
				public void dispose()
				{
					try
					{
						if(rs != null)
							rs.close();
						if(statement != null)
							statement.close();
						if(connection != null)
							connection.close();
					}
					catch (SQLException e)
					{
					}
				}
			};
		}
		catch (JDBCConnectionException | DriverNotFoundException e1)
		{
			throw new AggregatorConnectionException(e1);
		}
		catch (SQLException e)
		{
			throw new AggregatorSQLException(this, e);
		}
	}
	
	/**
	 * Builds table aliases only when the qualifier touches more than one table, using each table's
	 * name as its alias; with zero or one table the map stays empty.
	 */
	public String compileQualifier(XQualifierTerm qualifier)
	{
		Set<SQLAggregationTable> lTables = new HashSet<SQLAggregationTable>();
		findReferencedTables(qualifier, lTables);
		
		Map<SQLAggregationTable, String> aliases = new HashMap<SQLAggregationTable, String>();
		if(lTables.size() > 1)
		{
			lTables.stream().forEach(table -> aliases.put(table, table.getName()));
		}
		return compileQualifier(qualifier, aliases);
	}
	
	protected String compileQualifier(XQualifierTerm qualifier, Map<SQLAggregationTable, String> aliases)
	{
		return new SQLQualifierFactory(getDialect()).generateQualifierSQL(qualifier, aliases);
	}
	
	/**
	 * Collects every table used by the fields and by the qualifier, including all parents up the
	 * join chains, orders them by depth and nests LEFT JOINs. For a master M and a join J on M.id
	 * = J.mid the result reads "(M LEFT JOIN J ON t0.id = t1.mid)", with each table written by its
	 * generateQueryString and identifiers quoted by the database.
	 */
	private String createJoinClause(List<SQLField> fields, XQualifierTerm qualifier, Map<SQLAggregationTable, String> aliases)
	{
		Database db = getDatabaseSchema().getDatabase();
	
		Set<SQLAggregationTable> tables = new HashSet<SQLAggregationTable>();
		for(SQLField field : fields)
			addAllTables(field.getTable(), tables);
		findReferencedTables(qualifier, tables);
		List<SQLAggregationTable> sorted =  tables.stream().sorted(Comparator.comparing(SQLAggregationTable::depth))
																												.collect(Collectors.toList());		
		StringBuffer buffer = new StringBuffer();
		int ct = 0;
		for(SQLAggregationTable table : sorted)
		{
			// Aliases are handed out in depth order, so the first table gets t0.
			String alias = "t" + ct++;//$NON-NLS-1$
			aliases.put(table, alias);
			if(buffer.length() == 0)
				buffer.append(table.generateQueryString(db, schema, alias));
			else
			{
				// Every table after the first is cast to a join table, so exactly one master table
				// or view may be present; its ON clause reads the parent's alias, which exists
				// only if depth orders the parent first.
				SQLAggregationJoinTable join = (SQLAggregationJoinTable)table;
				// Wrapping the existing text in parentheses keeps each join nested, which some
				// databases require when chaining several LEFT JOINs.
				buffer.insert(0, '(');
				buffer.append(" LEFT JOIN "); //$NON-NLS-1$
				buffer.append(table.generateQueryString(db, schema, alias));
				buffer.append(" ON "); //$NON-NLS-1$
				buffer.append(aliases.get(join.getParentTable()));
				buffer.append('.');
				buffer.append(db.getQuotedIdentifier(join.getParentColumn()));
				buffer.append(" = ");//$NON-NLS-1$
				buffer.append(alias);
				buffer.append('.');
				buffer.append(db.getQuotedIdentifier(join.getChildColumn()));
				buffer.append(')');
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Adds the table and every parent up to the first table that is not a join, so a join is never
	 * used without the tables it hangs from.
	 */
	private void addAllTables(SQLAggregationTable table, Set<SQLAggregationTable> out_tables)
	{
		while(table != null)
		{
			out_tables.add(table);
			if(!(table instanceof SQLAggregationJoinTable))
				break;
			table = ((SQLAggregationJoinTable)table).getParentTable();
		}
	}
	
	/**
	 * Comparator terms add the tables of their field arguments; null or invalid compound terms add
	 * nothing, and valid compound terms are searched recursively through their children.
	 */
	private void findReferencedTables(XQualifierTerm qualifierExpression, Set<SQLAggregationTable> out_referencedTables)
	{
		if(qualifierExpression instanceof XComparatorQualifierTerm)
		{
			for(XQualifierExpression expression : ((XComparatorQualifierTerm)qualifierExpression).getArguments())
			{
				if(expression instanceof XQualifierExpression.Field)
					addAllTables(((SQLField)((XQualifierExpression.Field)expression).getField()).getTable(), out_referencedTables);
			}
		}
		else if(qualifierExpression == null || !qualifierExpression.isValid())
		{
			return;
		}
		else
		{
			for(XQualifierTerm child : qualifierExpression.getTerms())
			{
				findReferencedTables(child, out_referencedTables);
			}
		}
		
	}
	
	/**
	 * Builds one grouped query and returns its rows as QuantizedValues, one row per group.
	 * Row-field requests become a row count through getRowValues, numbered from 1.
	 */
	public QuantizedValues getGroupedValues(QuantizedField primaryField, List<QuantizedField> groupings, List<SummarizedField> descriptors, XQualifierTerm qualifier, int limit)
	{
		if(primaryField.getField() instanceof SQLRowField)
			return getRowValues((SQLField)primaryField.getField(), primaryField.getQuantizer(), qualifier, 1, limit);
		

		IQuantizer primaryQuantizer = primaryField.getQuantizer();
		// Identity quantizers and non-string results compare case-sensitively; for strings the
		// result column's metadata can still turn this off below.
		boolean caseSensitive = primaryQuantizer instanceof IIdentityQuantizer || primaryQuantizer.getType(primaryField.getField()) != DataType.String;
		if(groupings == null)
			groupings = Collections.emptyList();
		if(descriptors == null)
			descriptors = Collections.emptyList();
		
		Map<SQLAggregationTable, String> aliases = new HashMap<SQLAggregationTable, String>();
		// The groupings are reversed before use, and the select columns, group-by list and
		// ResultSetIterator all follow this reversed order.
		List<QuantizedField> orderedGroupings = CollectionUtilities.reversed(groupings);
		
		// When the primary quantizer labels primary keys, its label field is selected as an extra
		// last column and must be part of the join.
		Optional<QuantizedField> primaryKeyLabel = CollectionUtilities.restrict(Optional.of(primaryField.getQuantizer()), PrimaryKeyLabelQuantizer.class).map(PrimaryKeyLabelQuantizer::getLabelField);

		String joinClause = createJoinClause(Stream.of(orderedGroupings.stream(), 
																								Stream.of(primaryField), 
																								descriptors.stream(),
																								primaryKeyLabel.map(Stream::of).orElseGet(Stream::empty)).flatMap(x -> x).map(QueryField::getField).map(SQLField.class::cast).collect(Collectors.toList()), 
																						qualifier, aliases);
		// Query clause
		int[] counter = new int[]{0};
		// Column order is reversed groupings, primary, descriptors, then the optional label, each
		// aliased q_0, q_1, …; ResultSetIterator reads positions in exactly this order.
		String queryClause = Stream.of(orderedGroupings.stream(), 
																	Stream.of(primaryField), 
		 															descriptors.stream(), 
		 															primaryKeyLabel.map(Stream::of).orElseGet(Stream::empty)).flatMap(x -> x)
		 															.map(f -> generateQuerySQL(f, aliases) + " AS q_" + counter[0]++)//$NON-NLS-1$
		 															.collect(Collectors.joining(", "));//$NON-NLS-1$

		// Group by
		counter[0] = 0;
		// The counter is reset so the group-by aliases match the q_n aliases given to the same
		// fields in the select list.
		String groupByClause = Stream.of(orderedGroupings.stream(), Stream.of(primaryField))
																.flatMap(x -> x)
																.map(g -> getDialect().useAliasesInGroupBy() ? "q_" + counter[0]++ : generateQuerySQL(g, aliases))//$NON-NLS-1$
																.collect(Collectors.joining(", ", " GROUP BY ", ""));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(queryClause);
		buffer.append(" FROM "); //$NON-NLS-1$
		buffer.append(joinClause);
		if(qualifier != null)
			buffer.append(' ').append(compileQualifier(qualifier, aliases));
		// GROUP BY is used only when there are descriptors to aggregate and the primary field is
		// not a primary key, whose values already name single rows.
		if(!descriptors.isEmpty() && !primaryField.getField().isPrimaryKey())
		{
			buffer.append(groupByClause);
		}
		// One row beyond the limit is requested so ResultSetIterator can detect the overflow
		// without reading the whole table.
		String query = getDialect().generateLimitQuery(buffer.toString(), limit + 1, true);
		logger.debug("Executing query: {}", query);
		// The result set is closed when this block ends, so createResults has to consume the
		// iterator before it returns.
		try (Connection connection = getConnection(); 
				 Statement statement = connection.createStatement();
				 ResultSet rs = CancelableQuery.executeCancelableQuery(statement, query);
				 )
		{
			// Column 1 is the first grouping when there are groupings and the primary field
			// otherwise.
			caseSensitive &= rs.getMetaData().isCaseSensitive(1);
			ResultSetIterator iterator = new ResultSetIterator(rs, primaryField, orderedGroupings, descriptors, limit);
			return AggregationUtils.createResults(primaryField, orderedGroupings, descriptors, iterator, caseSensitive);
		}
		catch (JDBCConnectionException je)
		{
			throw new AggregatorConnectionException(je);
		}
		catch (SQLException e)
		{
			throw new AggregatorSQLException(this, query, e);
		}
	}
	

	
	/**
	 * Acts as both iterable and iterator over the rows of one open result set. Each row lists
	 * grouping values, then the primary value, then descriptor values, then the optional
	 * primary-key label.
	 */
	private class ResultSetIterator implements Iterable<List<Object>>, Iterator<List<Object>>
	{
		ResultSet rs;
		QuantizedField primary;
		List<QuantizedField> groupings;
		List<SummarizedField> descriptors;
		int limit;
		int count = 0;
		boolean hasNext = true;
		
		private ResultSetIterator(ResultSet rs, QuantizedField primary, List<QuantizedField> groupings, List<SummarizedField> descriptors, int limit) throws SQLException
		{
			this.rs = rs;
			this.primary = primary;
			this.groupings = groupings;
			this.descriptors = descriptors;
			this.limit = limit;
			// The first row is fetched up front so hasNext can answer without touching the result
			// set.
			hasNext = rs.next();
			count = 1;
		}
		
		
		
		@Override
		public Iterator<List<Object>> iterator()
		{
			return this;
		}

		@Override
		public boolean hasNext()
		{
			return hasNext;
		}

		@Override
		public List<Object> next()
		{
			if(hasNext)
			{
				// count is the 1-based number of the row being returned. With limit 3, rows 1 to 3
				// pass and a fourth row, present only because the query asked for limit+1, throws
				// AggregatorTooManyRowsException.
				if(count++ > limit)
				{
					throw new AggregatorTooManyRowsException(Messages.getString("SQLAggregatedDataSource_OverItemLimitMsg"));//$NON-NLS-1$
				}
				List<Object> row = new ArrayList<Object>();
				try
				{
					for(int i = 0; i < groupings.size(); i++)
					{
						QuantizedField quantizedField = groupings.get(i);
						Object label = getFromResultSet(rs, i + 1, quantizedField.getQuantizer().getType(quantizedField.getField()));
						row.add(label);
					}

					// The primary value sits right after the groupings, at position groupings+1;
					// descriptors start at groupings+2.
					Object value = getFromResultSet(rs, groupings.size() + 1, primary.getQuantizer().getType(primary.getField()));
					row.add(value);

					for(int i = 0; i < descriptors.size(); i++)
					{
						SummarizedField summarizedField = descriptors.get(i);
						Object descriptorValue = getFromResultSet(rs, i + groupings.size() + 2, summarizedField.getSummarizer().getResultType(summarizedField.getField()));
						row.add(descriptorValue);
					}
					// The label column follows all descriptors, at groupings+descriptors+2,
					// matching its place at the end of the select list.
					if(primary.getQuantizer() instanceof PrimaryKeyLabelQuantizer)
					{
						QuantizedField quantizedField = ((PrimaryKeyLabelQuantizer)primary.getQuantizer()).getLabelField();
						Object primaryKeyValue = getFromResultSet(rs, groupings.size() + descriptors.size() + 2, quantizedField.getQuantizer().getType(quantizedField.getField()));
						row.add(primaryKeyValue);
					}
					// Advances after reading so hasNext reflects whether another row exists.
					hasNext = rs.next();
					return row;
				}
				catch (SQLException e)
				{
					// A read error ends iteration before it is rethrown, so a later hasNext
					// returns false.
					hasNext = false;
					throw new AggregatorOperationFailedException(e);
				}
			}
			else
				throw new NoSuchElementException();
		}
		
	}
	
	/**
	 * Reads a column with the getter for the expected type; types outside the switch are returned
	 * as null.
	 */
	private Object getFromResultSet(ResultSet rs, int index, DataType type) throws SQLException
	{
		Object value = null;
		switch(type)
		{
			case Integer:
				try
				{
					value = rs.getInt(index);
				}
				catch (SQLException e)			
				{
					// If the driver will not read the column as an int, it is read as a boolean
					// and mapped to 1 or 0.
					value = rs.getBoolean(index) ? 1 : 0;
				}
				break;
			case Double:
				value = rs.getDouble(index);
				break;
			case Date:
				value = rs.getDate(index);
				break;
			case DateTime:
				value = rs.getTimestamp(index);
				break;
			case String:
				value = rs.getString(index);
				break;
		}
		// Primitive getters return 0 or 0.0 for SQL NULL, so wasNull is checked to turn those into
		// null.
		if(rs.wasNull())
			value = null;
		return value;
	}
	
	
	/**
	 * Quantized fields use their quantizer's SQL and summarized fields their summarizer's SQL,
	 * each qualified by the alias of the field's table.
	 */
	private String generateQuerySQL(ResultField field, Map<SQLAggregationTable, String> aliases)
	{
		SQLField sqlField = (SQLField)field.getField(); 
		if(field instanceof QuantizedField)
			return ((SQLQuantizer)(((QuantizedField)field).getQuantizer())).generateQuerySQL(sqlField, aliases.get(sqlField.getTable()));
		else
			return ((SQLSummarizer)((SummarizedField)field).getSummarizer()).generateQuerySQL(sqlField, aliases.get(sqlField.getTable()));
	}
	
	/**
	 * Counts the rows matching the qualifier across the needed joins and returns a list of
	 * consecutive integers built from start and that count. The quantizer is used only to decide
	 * case sensitivity.
	 */
	public QuantizedValues getRowValues(SQLField field, IQuantizer quantizer, XQualifierTerm qualifier, int start, int limit)
	{
		boolean caseSensitive = quantizer instanceof IIdentityQuantizer || quantizer.getType(field) != DataType.String;
		Map<SQLAggregationTable, String> aliases = new HashMap<SQLAggregationTable, String>();
		String joinClause = createJoinClause(Collections.singletonList(field), qualifier, aliases);
		StringBuffer buffer = new StringBuffer();
		buffer.append("SELECT COUNT(*) AS q_0 FROM "); //$NON-NLS-1$
		buffer.append(joinClause);
		if(qualifier != null)
			buffer.append(' ').append(compileQualifier(qualifier, aliases));
		String query =  buffer.toString();
		logger.debug("Executing query: {}", query);
		List<?> values;
		try(Connection connex = getConnection(); 
				Statement statement = connex.createStatement();
				ResultSet rs = CancelableQuery.executeCancelableQuery(statement, query);)
		{
			rs.next();
			// A count query returns one row, so the single next() call moves onto it.
			values = new ConsecutiveIntegerList(start, rs.getInt(1));
		}
		catch (JDBCConnectionException je)
		{
			throw new AggregatorConnectionException(je);
		}
		catch (SQLException e)
		{
			throw new AggregatorSQLException(this, query, e);			
		}
		
		// The limit is checked after counting, so a count over the limit fails without fetching
		// any rows.
		if(values.size() > limit)
			throw new AggregatorTooManyRowsException(Messages.getString("SQLAggregatedDataSource_OverItemLimitMsg"));//$NON-NLS-1$
		
		return QuantizedValues.create(values, null, caseSensitive);
	}
	
	/**
	 * Passes null groupings and descriptors, which getGroupedValues replaces with empty lists, so
	 * the query lists the distinct values of one field.
	 */
	public QuantizedValues getUniqueValues(SQLField field, IQuantizer quantizer, XQualifierTerm qualifier, int limit)
	{
		return getGroupedValues(new QuantizedField(field, quantizer), null, null, qualifier, limit);
	}
	
	
	
	/**
	 * The url tag is read only for older stored data, where setXMLTagValue turns the URL string
	 * into a ConnectionInfo.
	 */
	private static final XMLTag sUrlTag = new XMLStringTag("url").deprecate();  //$NON-NLS-1$
	private static final XMLTag sConnectionInfoTag = XMLTagFactory.createObjectTag("connection-info", ConnectionInfo.class, false); //$NON-NLS-1$
	private static final XMLTag sConnectionNameTag = new XMLStringTag("connection-name"); //$NON-NLS-1$
	private static final XMLTag sSchemaTag = new XMLStringTag("schema");  //$NON-NLS-1$
	private static final XMLTag sCatalogTag = new XMLStringTag("catalog");  //$NON-NLS-1$
	/**
	 * The older available-tables tag loads into the same tables list as the tables tag.
	 */
	private static final XMLTag cDeprecatedAvailableTablesTag = new XMLListTag("available-tables", ChangeList.class, XMLObjectTag.createGlobalObjectTag("table", SQLAggregationMasterTable.class)).deprecate(); //$NON-NLS-1$//$NON-NLS-2$
	private static final XMLTag cTablesTag = new XMLListTag("tables", ChangeList.class, XMLObjectTag.createGlobalObjectTag("table", SQLAggregationTable.cRegistry)); //$NON-NLS-1$//$NON-NLS-2$
	private static final XMLTag cHiddenTablesTag = new XMLListTag("hidden-tables", ChangeList.class, XMLObjectTag.createGlobalObjectTag("table", SQLAggregationMasterTable.class)); //$NON-NLS-1$//$NON-NLS-2$
	private static final XMLTag sLabelTag = new XMLStringTag("label"); //$NON-NLS-1$
	private static final XMLTag sAutoJoinTag = XMLTagFactory.createBooleanTag("auto-join", false); //$NON-NLS-1$
	public List<XMLTag> getXMLTags()
	{
		return Stream.of(sUrlTag, sConnectionInfoTag, sConnectionNameTag, sCatalogTag, sSchemaTag, 
										cTablesTag, cDeprecatedAvailableTablesTag, cHiddenTablesTag, 
										sLabelTag, sAutoJoinTag)
										.collect(Collectors.toList());
	}

	/**
	 * Tags are compared by identity against the static instances; a tag without a matching branch
	 * throws InvalidTagException.
	 */
	public Object getXMLTagValue(XMLTag tag)
	{
		if(tag == sConnectionInfoTag)
			return connectionInfo;

		if(tag == sConnectionNameTag)
			return connectionName;

		if(tag == sCatalogTag)
			return catalog;
		
		if(tag == sSchemaTag)
			return schema;
		
		if(tag == cTablesTag)
			return tables;
		
		if(tag == cHiddenTablesTag)
			return impliedTables;
		
		if(tag == sLabelTag)
			return label;
		
		if(tag == sAutoJoinTag)
			return autoDiscoverJoins;

		throw new InvalidTagException(this, tag);
	}

	/**
	 * Loading goes through the setters for connection, catalog, schema and label, so each one
	 * posts a change and notifies listeners unless notification is suppressed.
	 */
	public void setXMLTagValue(XMLTag tag, Object value)
	{
		if(tag == sUrlTag)
		{
			// A null URL leaves the connection as it is.
			if(value != null)
				setConnectionInfo(new ConnectionInfo((String)value));
		}
		else if(tag == sConnectionInfoTag)
		{
			setConnectionInfo((ConnectionInfo)value);
		}
		else if(tag == sConnectionNameTag)
		{
			// Calls the superclass setter directly, so loading a connection name neither compares
			// URLs nor clears the tables loaded from the same data.
			super.setConnectionName((String)value);
		}
		else if(tag == sCatalogTag)
		{
			setCatalog((String)value);
		}
		else if(tag == sSchemaTag)
		{
			setSchema((String)value);
		}
		else if(tag == cTablesTag || tag == cDeprecatedAvailableTablesTag)
		{
			// The stored lists replace the current ones as they are, with no notification.
			tables = (ChangeList<SQLAggregationMasterTable>)value;
		}
		else if(tag == cHiddenTablesTag)
		{
			impliedTables = (ChangeList<SQLAggregationMasterTable>)value;
		}
		else if(tag == sLabelTag)
		{
			setLabel((String)value);
		}
		else if(tag == sAutoJoinTag)
			autoDiscoverJoins = (Boolean)value;
		else
			throw new InvalidTagException(this, tag);
		
	}
	
	public IAggregatedDataSource getSource()
	{
		return this;
	}
	
	/**
	 * Resolved once from getUrl() and cached until clear() resets it.
	 */
	public ISQLDialect getDialect()
	{
		if(dialect == null)
			dialect = DialectRegistry.cInstance.getDialect(getUrl()); 
		return dialect;
	}
	
	/**
	 * Both canAddTable and canRemoveTable defer to this permission check.
	 */
	@Override
	public boolean canModify()
	{
		return cCanModifyDataSource.checkPermission(this, null);
	}
	
	/**
	 * Table listeners hear about the specific table first, then general listeners get the usual
	 * change notice, which suppression can block.
	 */
	public void tableChanged(SQLAggregationTable table)
	{
		for(XSQLAggregatedDataSource.Listener listener : notifier.getListenerArray(XSQLAggregatedDataSource.Listener.class))
			listener.dataSourceTableChanged(this, table);
		notifyChanged();
	}
	
	@Override
	public boolean addListener(IListener listener)
	{
		return notifier.addListener(listener);
	}

	public boolean removeListener(IListener listener)
	{
		return notifier.removeListener(listener);
	}

	
	/**
	 * Closes the cached metadata, empties both table lists and drops the model reference.
	 */
	@Override
	public void dispose()
	{
		clear();
		clearTables();
		model = null;
	}
	
	/**
	 * Rebuilds metadata and reloads every table. Primary-table failures propagate. An implied
	 * table that fails is dropped only when no primary table's join graph still uses it; otherwise
	 * the error is rethrown.
	 */
	public void refresh()
	{
		TaskProgress.update(Messages.getString("SQLAggregatedDataSource_Progress")); //$NON-NLS-1$
		closeDatabase();
		
		for(SQLAggregationMasterTable table : tables)
			table.refresh();

		// Iterates over a copy so failing implied tables can be removed during the loop.
		for(SQLAggregationMasterTable table : new ArrayList<SQLAggregationMasterTable>(impliedTables))
		{
			try
			{
				table.refresh();
			}
			catch(RuntimeException e)
			{
				if(canRemoveSafely(table))
				{
					impliedTables.remove(table);
					logger.warn("Removed table {} as it no longer exists in database.", table.getFullName());
				}
				else
					throw e;
			}
		}

		// Runs after all tables reload, so joins pointing at columns or tables that disappeared
		// are pruned against fresh data.
		for(SQLAggregationMasterTable table : tables)
			table.removeInvalidJoins();

		if(!suppressNotification)
		{
			for(IAggregatedDataSource.Listener listener : notifier.getListenerArray(IAggregatedDataSource.Listener.class))
				listener.dataDidRefresh(this);
		}
	}
	
	/**
	 * Walks the join graph from every primary table, sharing one seen set so a table reached twice
	 * or through a cycle is visited once.
	 */
	private boolean canRemoveSafely(SQLAggregationMasterTable table)
	{
		Set<SQLAggregationMasterTable> seen = new HashSet<SQLAggregationMasterTable>();
		for(SQLAggregationMasterTable mt : tables)
    {
	    if(!canRemoveSafely(mt, table, seen))
	    		return false;
    }
		return true;
	}
	
	private boolean canRemoveSafely(SQLAggregationMasterTable joinParent, SQLAggregationMasterTable table, Set<SQLAggregationMasterTable> seen)
	{
		seen.add(joinParent);
		for(SQLAggregationJoinTable t : joinParent.getJoinedTables())
		{
			// The table is still needed if any join reaches it as a child, however deep in the
			// graph.
			if(table.equals(t.child))
				return false;
			if(!seen.contains(t.child) && !canRemoveSafely(t.child, table, seen))
				return false;
		}
		return true;
	}

	
	@Override
	public boolean isFastUpdate()
	{
		return true;
	}

	/**
	 * True when a matching table exists here and either the field is a row field or a field of the
	 * same name and type exists in that table. Non-SQL fields are looked up in the main table.
	 */
	@Override
	public boolean canResolveField(IAggregationField field)
	{
		XSQLAggregationTable table = null;
		if(field instanceof SQLField)
		{
			SQLField fld = (SQLField)field;
			table = findCorrespondingTable(fld.getTable());
		}
		else
			table = getTable();
		if(table != null)
		{
			if(field instanceof IAggregationRowField)
				return true;
			else
			{
				IAggregationField myField = table.getField(field.getName());
				return myField != null && myField.getType() == field.getType();
			}
		}
		else
			return false;
	}
	
	
	/**
	 * Uses the same table matching as canResolveField but returns this source's field, or null. A
	 * name match is enough here; the type is not checked.
	 */
	@Override
	public IAggregationField resolveField(IAggregationField field)
	{
		XSQLAggregationTable table = null;
		if(field instanceof SQLField)
		{
			SQLField fld = (SQLField)field;
			table = findCorrespondingTable(fld.getTable());
		}
		else
			table = getTable();
		if(table != null)
		{
			if(field instanceof IAggregationRowField)
				return table.getRowField();
			else
				return table.getField(field.getName());
		}
		else
			return null;
	}

	/**
	 * Two sources are equivalent when they share the class, schema and max-rows settings and their
	 * tables match position by position. With auto-discovered joins only table names are compared,
	 * and the sources must have no custom fields, since name matching ignores them.
	 */
	@Override
	public boolean isEquivalentTo(IAggregatedDataSource obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SQLAggregatedDataSource other = (SQLAggregatedDataSource)obj;
		if (schema == null)
		{
			if (other.schema != null)
				return false;
		}
		else if (!schema.equals(other.schema))
			return false;
		// Both max-rows values come from the first primary table of each source, or DEFAULT_VALUE
		// when a source has none.
		if (isMaxRowsEnabled() != other.isMaxRowsEnabled() || getMaxRowsValue() != other.getMaxRowsValue())
			return false;

		if(isAutoDiscoverJoins())
		{
			if(!other.isAutoDiscoverJoins())
				return false;
			List<SQLAggregationMasterTable> otherTables = other.getAvailableTables();
			if(otherTables.size() != tables.size())
				return false;
			for(int ct = 0; ct < tables.size(); ct++)
				if(!Objects.equals(tables.get(ct).getName(), otherTables.get(ct).getName()))
					return false;
			// if we have custom fields, we can't do this
			return !hasCustomFields(tables) && !hasCustomFields(other.tables);
		}
		else
		{
			// Without auto-discovery, primary and implied tables must each be pairwise equivalent
			// in the same order, so the same tables in another order count as different.
			List<SQLAggregationMasterTable> otherTables = other.getAvailableTables();
			if(otherTables.size() != tables.size())
				return false;
			for(int ct = 0; ct < tables.size(); ct++)
				if(!tables.get(ct).isEquivalent(otherTables.get(ct)))
					return false;
			if(impliedTables == null)
			{
				if(other.impliedTables != null)
					return false;
			}
			else
			{
				if(other.impliedTables == null)
					return false;
				else if(other.impliedTables.size() != impliedTables.size())
					return false;
				for(int ct = 0; ct < impliedTables.size(); ct++)
					if(!impliedTables.get(ct).isEquivalent(other.impliedTables.get(ct)))
						return false;
			}
			return true;
		}
	}
	
	/**
	 * True when any table offers a field of the custom-field type.
	 */
	private boolean hasCustomFields(List<SQLAggregationMasterTable> tables)
	{
		for(SQLAggregationTable table : tables)
			for(SQLField field : table.getAvailableFields())
				if(field instanceof SQLCustomField)
					return true;
		return false;
	}
	
	/**
	 * Returns null when there is exactly one table; otherwise it maps each table name to a new
	 * source holding only that table, which gives an empty map for no tables.
	 */
	public Map<String, SQLAggregatedDataSource> splitTables()
	{
		if(tables.size() == 1)
			return null;
		
		Map<String, SQLAggregatedDataSource> newSources = new HashMap<String, SQLAggregatedDataSource>();
		
		for(SQLAggregationMasterTable table : tables)
		{
			newSources.put(table.getName(), splitTable(table));
		}
		return newSources;
	}
	
	/**
	 * The new source is labelled "<label>-<table>", keeps this connection, catalog and schema,
	 * starts with max rows disabled, and gets each of the table's joins added again on its copy of
	 * the table.
	 */
	private SQLAggregatedDataSource splitTable(SQLAggregationMasterTable table)
	{
		SQLAggregatedDataSource ds = new SQLAggregatedDataSource(getLabel() + "-" + table.getName(), getConnectionInfo(), catalog, schema, table.getName(), false, DEFAULT_VALUE);	//$NON-NLS-1$
		ds.setConnectionName(getConnectionName());
		SQLAggregationMasterTable target = ds.getTable(table.getName());
		
		for(SQLAggregationJoinTable jt : table.getJoinedTables())
		{
			target.join(jt.getParentColumn(), jt.getName(), jt.getChildColumn(), jt.getRelationship());
		}
		
		return ds;
	}
	
	/**
	 * The clone context is opened for the whole copy and closed in finally, so nested clones of
	 * shared objects resolve within one context. The copy gets its own notifier, no open
	 * connection or metadata, deep copies of both table lists, and notification switched on.
	 */
	@Override
	public SQLAggregatedDataSource clone()
	{
		XCloneContext.cInstance.begin();
		try
		{
			SQLAggregatedDataSource dataSource = (SQLAggregatedDataSource)XCloneContext.cInstance.clone(this, super.clone());
			dataSource.notifier = new IndirectNotifier();
			dataSource.connex = null;
			dataSource.databaseSchema = null;
			dataSource.tables = tables.deepClone();
			dataSource.impliedTables = impliedTables.deepClone();
			dataSource.suppressNotification = false;
			return dataSource;
		}
		catch(CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			XCloneContext.cInstance.end();
		}
	}
	
	@Override
	public boolean hasUnknownLimitSyntax()
	{
		// A missing connection counts as unknown syntax and skips the dialect lookup, which needs
		// a URL.
		return connectionInfo == null || getDialect().getLimitSyntax() == ISQLDialect.LimitSyntax.UNSUPPORTED;
	}
	
	/**
	 * True only if at least one primary table allows a max-rows setting and every implied table
	 * does.
	 */
	@Override
	public boolean canSetMaxRows()
	{
		return tables.stream().anyMatch(SQLAggregationMasterTable::canSetMaxRows) && impliedTables.stream().allMatch(SQLAggregationMasterTable::canSetMaxRows);
	}
	
	/**
	 * Enabled when any primary table has it enabled; implied tables are not consulted.
	 */
	@Override
	public boolean isMaxRowsEnabled()
	{
		return tables.stream().anyMatch(SQLAggregationMasterTable::isMaxRowsEnabled);
	}
	
	@Override
	public void setMaxRowsEnabled(boolean flag)
	{
		tables.forEach(table -> table.setMaxRowsEnabled(flag));
		impliedTables.forEach(table -> table.setMaxRowsEnabled(flag));
	}
	
	/**
	 * The value comes from the first primary table, or DEFAULT_VALUE when there is none.
	 */
	@Override
	public int getMaxRowsValue()
	{
		return tables.stream().findFirst().map(SQLAggregationMasterTable::getMaxRowsValue).orElse(DEFAULT_VALUE);
	}
	
	/**
	 * Applied to primary and implied tables alike, without sending a notification.
	 */
	@Override
	public void setMaxRowsValue(int maxRows)
	{
		tables.forEach(table -> table.setMaxRowsValue(maxRows));
		impliedTables.forEach(table -> table.setMaxRowsValue(maxRows));
	}
}
