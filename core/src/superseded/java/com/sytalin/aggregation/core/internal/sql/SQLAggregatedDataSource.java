/*
 * Presents a JDBC database as an aggregation data source made of named master tables, some listed
 * and some hidden, whose fields are grouped, summarized and filtered. query and getUniqueValues
 * both call createJoinClause to alias every table they touch and LEFT JOIN each child table onto
 * its parent, then append the qualifier SQL and run the statement through CancelableQuery. For
 * summaries, query joins one grouped SELECT per allowed subset of quantized fields with UNION ALL
 * and tags each row with a bitmask column, so the returned cursor can tell detail rows from
 * rolled-up totals. The dialect and the DatabaseSchema are cached lazily and dropped by setUrl and
 * setSchema, and structural changes are reported to listeners through notifyChanged. The XML tag
 * methods read and write the URL, schema, label and both table lists.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.AggregatorConnectionException;
import com.sytalin.aggregation.core.api.AggregatorTooManyRowsException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.ICachedAggregatedDataSource;
import com.sytalin.aggregation.core.api.IIdentityQuantizer;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.IQueryResults;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.QuantizedValues;
import com.sytalin.aggregation.core.api.ResultField;
import com.sytalin.aggregation.core.api.Sorter;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XExpression;
import com.sytalin.aggregation.core.api.qualifier.XLogicalQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.api.sql.AggregatorSQLException;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.aggregation.core.iapi.ConsecutiveIntegerList;
import com.sytalin.aggregation.core.iapi.sql.XInternalSQLAggregatedDataSource;
import com.sytalin.aggregation.core.internal.sql.dialect.DialectRegistry;
import com.subx.general.core.api.change.ValueChange;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.IndirectNotifier;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.Printf;
import com.subx.general.core.iapi.change.ChangeList;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.collection.Converter;
import com.subx.general.core.iapi.collection.QuickSort;
import com.subx.general.core.iapi.logging.Level;
import com.subx.general.core.iapi.logging.Logger;
import com.subx.general.core.iapi.xml.XMLListTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.core.iapi.xml.XMLStringTag;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.Field;
import com.subx.general.data.core.iapi.jdbc.AbstractJDBCDataSource;
import com.subx.general.data.core.iapi.jdbc.JDBCConnectionException;
import com.subx.jdbc.core.iapi.CancelableQuery;
import com.subx.jdbc.core.iapi.meta.Database;
import com.subx.jdbc.core.iapi.meta.DatabaseSchema;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Besides building SQL, it keeps the table lists and the listener notifier that the aggregation
 * API reads and observes.
 */
public class SQLAggregatedDataSource extends AbstractJDBCDataSource
	implements XInternalSQLAggregatedDataSource, ICachedAggregatedDataSource
{
	/**
	 * Name under which every executed query string is logged at info level.
	 */
	private static final String sLoggerName =
		"com.sytalin.aggregation.core.internal.sql.SQLAggregatedDataSource"; //$NON-NLS-1$

	/**
	 * Column alias for the grouping bitmask that each SELECT of a summarized query emits first;
	 * nextRow reads it back by this name.
	 */
	private static final String cFlagsFieldName = "qtx____flags"; //$NON-NLS-1$

	/**
	 * Builds instances for the aggregation API and recognises the instances it builds.
	 */
	public static class Factory implements XSQLAggregatedDataSource.Factory
	{
		public XSQLAggregatedDataSource create(String label, String url, String schema, String query)
		{
			return new SQLAggregatedDataSource(label, url, schema, query);
		}

		public XSQLAggregatedDataSource create()
		{
			return new SQLAggregatedDataSource();
		}

		/**
		 * Compares exact classes, so an instance of a subclass is not reported as created here.
		 */
		public boolean created(Object obj)
		{
			if (obj.getClass() == SQLAggregatedDataSource.class)
				return true;
			else
				return false;
		}

		public String getLabel()
		{
			return Messages.getString("SQLAggregatedDataSource_FactoryLabel"); //$NON-NLS-1$
		}

		public Class<? extends XSQLAggregatedDataSource> getProducedType()
		{
			return SQLAggregatedDataSource.class;
		}

		/**
		 * Passes a null table, so the new source starts with no visible table.
		 */
		public XSQLAggregatedDataSource create(String label, String url, String schema)
		{
			return new SQLAggregatedDataSource(label, url, schema, null);
		}
	}

	/**
	 * Optional schema prefix written unquoted before every table name in the FROM clause; null
	 * means no prefix.
	 */
	protected String schema;
	protected String label;

	/**
	 * Tables listed to the user; addTable refuses a second entry under a name already present.
	 */
	protected ChangeList<SQLAggregationMasterTable> tables = ChangeList.create();
	/**
	 * Tables that forceTable created on demand; they are refreshed and persisted but not listed by
	 * getAvailableTables or getTableNames.
	 */
	protected ChangeList<SQLAggregationMasterTable> hiddenTables = ChangeList.create();

	/**
	 * Lazily built from the URL by getDialect and reset when the URL changes; transient, so it is
	 * rebuilt after restore.
	 */
	protected transient ISQLDialect dialect;
	/**
	 * Lazily built by getDatabaseSchema from a live connection; reset by setUrl, setSchema and
	 * refresh.
	 */
	protected transient DatabaseSchema databaseSchema;

	/**
	 * Holds both general data source listeners and SQL table listeners; notifyChanged and
	 * tableChanged pick them out by listener class.
	 */
	protected transient IndirectNotifier notifier = new IndirectNotifier();

	/**
	 * Leaves url, schema and label null and both table lists empty.
	 */
	private SQLAggregatedDataSource()
	{
	}

	public SQLAggregatedDataSource(String label, String url, String schema, String table)
	{
		this.label = label;
		this.schema = schema;
		this.url = url;
		// A null table name yields a source with no tables yet.
		if (table != null)
		{
			tables.add(new SQLAggregationMasterTable(this, table));
		}
	}

	/**
	 * Returns three description entries: a heading, the URL, and the names of the visible tables
	 * only.
	 */
	@Override
	public Field[] getDescription()
	{
		return new Field[] { new Field(Messages.getString("SQLAggregatedDataSource_Field1")), //$NON-NLS-1$
				new Field(Messages.getString("SQLAggregatedDataSource_Field2"), url), //$NON-NLS-1$
				new Field(Messages.getString("SQLAggregatedDataSource_Field3"), //$NON-NLS-1$
						CollectionUtilities.convertToList(tables,
								new Converter<SQLAggregationMasterTable, String>()
								{
									public String convert(SQLAggregationMasterTable value)
									{
										return value.getName();
									}
								})) };
	}

	/**
	 * Judges a connection usable only if the dialect's test statement runs; any Throwable,
	 * including one thrown while getting the dialect, counts as invalid.
	 */
	protected boolean isValid(Connection connex)
	{
		Statement s = null;
		try
		{
			s = connex.createStatement();
			s.execute(getDialect().getTestSQL());
		}
		catch (Throwable t)
		{
			return false;
		}
		finally
		{
			// Errors while closing are ignored so that the validity answer reflects only the test
			// statement.
			if (s != null)
			{
				try
				{
					s.close();
				}
				catch (SQLException e1)
				{
				}
			}
		}
		return true;
	}

	public String getLabel()
	{
		return label;
	}

	/**
	 * The change is posted through ValueChange before listeners hear of it.
	 */
	public void setLabel(String value)
	{
		new ValueChange<String>(label, value)
		{
			@Override
			protected void set(String value)
			{
				label = value;
			}
		}.post();
		notifyChanged();
	}

	/**
	 * Resets everything derived from the old URL: the dialect, the cached schema, and whatever
	 * clear() releases in the JDBC base class.
	 */
	public void setUrl(String newUrl)
	{
		ValueChange<String> valueChange = new ValueChange<String>(url, newUrl)
		{
			@Override
			protected void set(String value)
			{
				url = value;
				dialect = null;
				databaseSchema = null;
				clear();
			}
		};
		valueChange.post();
		notifyChanged();
	}

	/**
	 * Uses an indexed loop over a listener array taken from the notifier before calling anyone.
	 */
	protected void notifyChanged()
	{
		IAggregatedDataSource.Listener[] lA = (IAggregatedDataSource.Listener[]) notifier
				.getListenerArray(IAggregatedDataSource.Listener.class);
		for (int i = 0, mi = lA.length; i < mi; i++)
		{
			IAggregatedDataSource.Listener l = lA[i];
			l.dataSourceDidChange(this);
		}
	}

	protected void clear()
	{
		super.clear();
	}

	public String getSchema()
	{
		return schema;
	}

	/**
	 * Only databaseSchema is dropped; the dialect depends on the URL alone, so it stays.
	 */
	public void setSchema(String value)
	{
		new ValueChange<String>(schema, value)
		{
			@Override
			protected void set(String value)
			{
				schema = value;
				databaseSchema = null;
			}
		}.post();
		notifyChanged();
	}

	/**
	 * Read-only view of the live list, so later additions show through it.
	 */
	public List<SQLAggregationMasterTable> getAvailableTables()
	{
		return Collections.unmodifiableList(tables);
	}

	/**
	 * Searches the visible tables only and returns null when nothing matches; name must not be
	 * null.
	 */
	public SQLAggregationMasterTable getTable(String name)
	{
		for (SQLAggregationMasterTable table : tables)
		{
			if (name.equals(table.getName()))
			{
				return table;
			}
		}
		return null;
	}

	/**
	 * Returns the visible table of that name first, then a hidden one, and only then creates a new
	 * hidden table, so repeated calls with one name share a single object.
	 */
	public SQLAggregationMasterTable forceTable(String name)
	{
		SQLAggregationMasterTable table = getTable(name);
		if (table == null)
		{
			// Hidden table
			for (SQLAggregationMasterTable t : hiddenTables)
			{
				if (name.equals(t.getName()))
				{
					return t;
				}
			}
			// Nothing under that name, so create a new one
			table = new SQLAggregationMasterTable(this, name);
			hiddenTables.add(table);
			// Notified only when a new hidden table is made, not when an existing one is found.
			notifyChanged();
		}
		return table;
	}

	public boolean canAddTable()
	{
		return canModify();
	}

	public boolean canRemoveTable()
	{
		return canModify();
	}

	/**
	 * Throws if modification is not permitted; adding a name that is already visible changes
	 * nothing and sends no notification.
	 */
	public void addTable(String table)
	{
		cCanModifyDataSource.assertPermission(this, null);
		if (getTable(table) == null)
		{
			tables.add(new SQLAggregationMasterTable(this, table));
			notifyChanged();
		}
	}

	/**
	 * Removes only the first visible table with that name; the break also stops the loop right
	 * after the iterator removal.
	 */
	public void removeTable(String name)
	{
		cCanModifyDataSource.assertPermission(this, null);
		for (Iterator<SQLAggregationMasterTable> ti = tables.iterator();ti.hasNext();)
		{
			SQLAggregationMasterTable table = ti.next();
			if (name.equals(table.getName()))
			{
				ti.remove();
				notifyChanged();
				break;
			}
		}
	}

	public List<String> getTableNames()
	{
		return CollectionUtilities.convertToList(tables,
			new Converter<SQLAggregationMasterTable, String>()
			{
				public String convert(SQLAggregationMasterTable value)
				{
					return value.getName();
				}
			});
	}

	/**
	 * A field fits when it comes from this source, is an SQLField, and shares a root table with at
	 * least one current field, so one query never mixes roots; an empty currentFields set always
	 * gives false. Each current field is cast to SQLField.
	 */
	public boolean isCompatibleField(Set<IAggregationField> currentFields,
		IAggregationField field)
	{
		if (equals(field.getSource()) && field instanceof SQLField)
		{
			SQLField sField = (SQLField) field;
			SQLAggregationTable table = sField.getTable();
			// Climbs from a joined table to the master table at the top of its parent chain.
			while (table instanceof SQLAggregationJoinTable)
			{
				table = ((SQLAggregationJoinTable) table).getParentTable();
			}
			for (IAggregationField fld : currentFields)
			{
				SQLAggregationTable table1 = ((SQLField) fld).getTable();
				while (table1 instanceof SQLAggregationJoinTable)
					table1 = ((SQLAggregationJoinTable) table1).getParentTable();
				if (table.equals(table1))
					// If it's on the same root table, it's OK
					return true;
			}
			return false;
		}
		else
			return false;
	}

	/**
	 * Built on first use from a live connection and the configured schema; a SQLException becomes
	 * an AggregatorConnectionException.
	 */
	public DatabaseSchema getDatabaseSchema()
	{
		if (databaseSchema == null)
		{
			try
			{
				databaseSchema = new DatabaseSchema(getConnection(), schema);
			}
			catch (SQLException e)
			{
				throw new AggregatorConnectionException(e);
			}
		}
		return databaseSchema;
	}

	/**
	 * Builds one SQL statement, runs it right away, and returns a forward cursor over its rows;
	 * quantized and summarized fields are read back through the indices map filled below.
	 */
	public IQueryResults<ResultField> query(final List<QuantizedField> quantizedFields,
		final List<SummarizedField> summarizedFields, XQualifierTerm qualifier)
	{
		// Maps each result field to its 1-based column among the non-flag columns; only filled
		// while the first SELECT is built.
		final Map<ResultField, Integer> indices = new HashMap<ResultField, Integer>();
		Map<SQLAggregationTable, String> aliases = CollectionUtilities.createHashMap();
		// Aliases are filled here and reused by every SELECT and by the qualifier SQL, so all of
		// them name tables the same way.
		String joinClause = createJoinClause(CollectionUtilities.convertToList(CollectionUtilities
				.concatenate(quantizedFields, summarizedFields),
				new Converter<ResultField, SQLField>()
				{
					public SQLField convert(ResultField value)
					{
						return (SQLField) value.getField();
					}
				}), qualifier, aliases);
		StringBuffer buffer = new StringBuffer();
		boolean summarize = true;
		// Bit i ends up set when quantized field i must never be rolled up. With three fields
		// where only field 1 is not auto-summarized: ct=2 leaves 0 then shifts to 0, ct=1 adds 1
		// then shifts to 2, ct=0 adds nothing and does not shift, giving binary 010.
		int filter = 0;
		for (int ct = quantizedFields.size() - 1;ct >= 0;ct--)
		{
			QuantizedField qf = quantizedFields.get(ct);
			if (!qf.isAutoSummarize())
			{
				filter++;
			}
			// Any row field turns summarizing off for the whole query, as each row is then
			// reported on its own.
			if (qf.getField() instanceof SQLRowField)
				summarize = false;
			if (ct > 0)
				filter <<= 1;
		}
		final boolean isSummarized = summarize;
		// start has one bit per quantized field, all set, so the first SELECT groups by every
		// field; with two fields start is 3.
		final int start = (1 << quantizedFields.size()) - 1;
		// When not summarizing, end equals start and the loop makes exactly one SELECT.
		int end = summarize ? 0 : start;
		int flags = start;
		// Counts flags down from start; with two fields and filter 0 this emits SELECTs for 3, 2,
		// 1 and 0, that is full detail, each single-field subtotal, and the grand total, joined by
		// UNION ALL.
		while (flags >= end)
		{
			int index = 1;
			// A subset is skipped if it drops any bit set in filter; with filter 010 and two
			// fields, flags 1 and 0 are skipped, leaving 3 and 2.
			if (flags == start || (filter & ~flags) == 0)
			{
				// Only fields that are auto-summarized may be rolled up into totals
				if (flags < start)
				{
					buffer.append(" UNION ALL ");
				}
				buffer.append("SELECT ");
				StringBuffer groupBy = new StringBuffer();
				boolean first = true;
				// The flags literal becomes the first column, so every other column sits one place
				// to the right in summarized results.
				if (summarize)
				{
					first = false;
					buffer.append(String.valueOf(flags));
					buffer.append(" as ");
					buffer.append(cFlagsFieldName);
				}
				for (int count = 0;count < quantizedFields.size();count++)
				{
					QuantizedField qfield = quantizedFields.get(count);
					SQLField field = (SQLField) qfield.getField();
					if (!(field instanceof SQLRowField))
					{
						// A set bit means this SELECT groups by the field; a clear bit means the
						// column is a NULL placeholder that keeps UNION ALL column counts aligned.
						if ((flags & (1 << count)) != 0)
						{
							SQLQuantizer quantizer = (SQLQuantizer) qfield.getQuantizer();
							if (!first)
							{
								buffer.append(", ");
								// The first grouped column after the flags column still needs a
								// comma in the select list but not in GROUP BY, which is why
								// groupBy gets its separator only when already non-empty.
								if (groupBy.length() > 0)
								{
									groupBy.append(", ");
								}
							}
							String quantizeSQL = quantizer.generateQuerySQL(field, aliases
									.get(field.getTable()));
							buffer.append(quantizeSQL);
							// Some dialects accept the select alias in GROUP BY; otherwise the
							// whole quantizing expression is repeated there.
							if (getDialect().useAliasesInGroupBy())
							{
								buffer.append(" AS q_");
								buffer.append(count);
								groupBy.append("q_");
								groupBy.append(count);
							}
							else
							{
								groupBy.append(quantizeSQL);
							}
						}
						else
						{
							if (!first)
							{
								buffer.append(", ");
							}
							// A plain NULL has no type in SQL, so it is cast to the quantized column's type
							if (((SQLQuantizer) qfield.getQuantizer()).getType(field) != DataType.String)
							{
								buffer.append("CAST(NULL AS ");
								DataType resultType = ((SQLQuantizer) qfield.getQuantizer())
										.getType(field);
								switch (resultType)
								{
									case Date:
                                    case DateTime:
										buffer.append("DATE)");
										break;
									case Double:
										buffer.append("FLOAT)");
										break;
									case Integer:
										buffer.append(getDialect().getIntegerCastTypeName()).append(")");
										break;
								}
							}
							else
							{
								buffer.append("NULL");
							}
						}
						// Indices are recorded only for the first SELECT; later SELECTs keep the
						// same column order, so the positions hold for every row of the union.
						if (flags == start)
						{
							// Row fields never reach this point, so they take no column and no
							// index.
							indices.put(qfield, index++);
						}
						first = false;
					}
				}
				for (SummarizedField sfield : summarizedFields)
				{
					SQLField field = (SQLField) sfield.getField();
					SQLSummarizer summarizer = (SQLSummarizer) sfield.getSummarizer();
					if (!first)
					{
						buffer.append(", ");
					}
					// Summarized fields get aggregate SQL when grouping and the raw column SQL
					// when each row is reported on its own.
					if (summarize)
					{
						buffer.append(summarizer.generateQuerySQL(field, aliases.get(field.getTable())));
					}
					else
					{
						buffer.append(field.getSQL(aliases.get(field.getTable())));
					}
					if (flags == start)
					{
						indices.put(sfield, index++);
					}
					first = false;
				}
				buffer.append(" FROM ");
				buffer.append(joinClause);
				if (qualifier != null)
				{
					buffer
							.append(new SQLQualifierFactory().generateQualifierSQL(qualifier, aliases,
									getDialect()));
				}
				// When every bit is clear the grouping list stays empty and the SELECT has no
				// GROUP BY, yielding one grand-total row.
				if (groupBy.length() > 0 && summarize)
				{
					buffer.append(" GROUP BY ");
					buffer.append(groupBy);
				}
			}
			// Decremented for skipped subsets too, so every value from start down to end is
			// checked.
			flags--;
		}
		final String queryString = buffer.toString();
		try
		{
			Logger.getLogger(sLoggerName).log(Level.cInfo,
					"Executing query: " + queryString); //$NON-NLS-1$
			// The instance initializer creates the statement and calls rewind, so the query runs
			// while the cursor is built; connection and SQL errors thrown there are mapped by the
			// catch blocks below.
			return new IQueryResults<ResultField>()
			{
				Statement statement;
				int row;
				ResultSet rs;
				// Bitmask of the current row, read from the flags column in nextRow; stays 0 when
				// not summarizing.
				int flags;
				{
					statement = getConnection().createStatement();
					row = 0;
					rewind();
				}

				// The count is not known ahead of time, so -1 is returned and callers must step
				// with nextRow until it returns false.
				public int getRowCount()
				{
					return -1;
				}

				public Object getValue(ResultField field)
				{
					// Row fields have no column; the value is the running row number that nextRow
					// maintains, 1 for the first row.
					if (field.getField() instanceof SQLRowField)
					{
						return row;
					}
					try
					{
						Object value = null;
						// Throws a NullPointerException for a field that was not passed to query,
						// since indices has no entry for it.
						int index = indices.get(field).intValue();
						DataType type;
						// Without summarizing there is no flags column and no rolled-up rows, so
						// the type comes straight from the quantizer or the field.
						if (!isSummarized)
						{
							type = field instanceof QuantizedField
								? ((SQLQuantizer) ((QuantizedField) field).getQuantizer()).getType(field.getField())
								: field.getField().getType();
						}
						else if (field instanceof QuantizedField)
						{
							// In summarized queries there are no row fields, so index - 1 is the
							// field's bit; a clear bit marks a row where this field was rolled up,
							// reported as the marker "__ALL__" rather than as NULL.
							if ((((1 << (index -1)) & flags) == 0))
							{
								return "__ALL__";
							}
							SQLQuantizer quantizer =
								(SQLQuantizer) ((QuantizedField) field).getQuantizer();
							type = quantizer.getType(field.getField());
						}
						else if (field instanceof SummarizedField)
						{
							SQLSummarizer summarizer =
								(SQLSummarizer) ((SummarizedField) field).getSummarizer();
							DataType pType = summarizer.getResultType(field.getField());
							// Integer summary results are read through getDouble, so callers get a
							// Double for them.
							if (pType == DataType.Integer)
							{
								type = DataType.Double;
							}
							else
							{
								type = pType;
							}
						}
						else
						{
							type = field.getField().getType();
						}
						if (isSummarized)
							// Offset by 1 to account for flags
							index++;
						switch (type)
						{
							case String:
							{
								value = rs.getString(index);
								break;
							}
							case Date:
							{
								value = rs.getDate(index);
								break;
							}
                            case DateTime:
                            {
                                value = rs.getTimestamp(index);
                                break;
                            }
							// Primitive getters return 0 for SQL NULL, so wasNull is checked to
							// give null back instead.
							case Double:
							{
								value = rs.getDouble(index);
								if (rs.wasNull())
								{
									value = null;
								}
								break;
							}
							case Integer:
							{
								value = rs.getInt(index);
								if (rs.wasNull())
								{
									value = null;
								}
								break;
							}
						}
						return value;
					}
					catch (SQLException e)
					{
						throw new AggregatorSQLException(SQLAggregatedDataSource.this, queryString, e);
					}
				}

				// Advances the row number before the fetch, so after the first successful call the
				// row is 1; the number also grows on the call that finds no more rows.
				public boolean nextRow()
				{
					try
					{
						row++;
						if (!rs.next())
						{
							return false;
						}
						if (isSummarized)
							flags = rs.getInt(cFlagsFieldName);
						return true;
					}
					catch (SQLException e)
					{
						throw new AggregatorSQLException(SQLAggregatedDataSource.this, queryString, e);
					}
				}

				// Runs the query again and starts numbering from zero, so the cursor can be read
				// more than once on the same statement.
				public void rewind()
				{
					try
					{
						row = 0;
						rs = CancelableQuery.executeCancelableQuery(statement, queryString);
					}
					catch (SQLException e)
					{
						throw new AggregatorSQLException(SQLAggregatedDataSource.this, queryString, e);
					}
				}

				// Closes the result set before its statement; close errors are ignored.
				public void dispose()
				{
					try
					{
						if (rs != null)
						{
							rs.close();
						}
						if (statement != null)
						{
							statement.close();
						}
					}
					catch (SQLException e)
					{
					}
				}
			};
		}
		catch (JDBCConnectionException ce)
		{
			throw new AggregatorConnectionException(ce);
		}
		catch (SQLException e)
		{
			throw new AggregatorSQLException(this, e);
		}
	}

	/**
	 * Returns a FROM body such as "(root t0 LEFT JOIN child t1 ON t0.pcol = t1.ccol)" and fills
	 * aliases with one t-number per table; besides the given fields it takes in every table the
	 * qualifier refers to and every parent up to the root.
	 */
	private String createJoinClause(List<SQLField> fields, XQualifierTerm qualifier,
		Map<SQLAggregationTable, String> aliases)
	{
		Database db = getDatabaseSchema().getDatabase();
		Set<SQLAggregationTable> tables = CollectionUtilities.createHashSet();
		for (SQLField field : fields)
		{
			addAllTables(field.getTable(), tables);
		}
		gatherTables(qualifier, tables);
		List<SQLAggregationTable> sorted = CollectionUtilities.createArrayList(tables);
		// Each join looks up its parent's alias, so parents must come before their children;
		// ordering by depth() is what the loop relies on for that.
		QuickSort.sort(sorted, new Comparator<SQLAggregationTable>()
		{
			public int compare(SQLAggregationTable o1, SQLAggregationTable o2)
			{
				return o1.depth() - o2.depth();
			}
		});
		StringBuffer buffer = new StringBuffer();
		int ct = 0;
		for (SQLAggregationTable table : sorted)
		{
			String alias = "t" + (ct++); //$NON-NLS-1$
			aliases.put(table, alias);
			// The first sorted table is written as the base of the FROM clause; every later one is
			// cast to SQLAggregationJoinTable, so only one table may be a master table.
			if (buffer.length() == 0)
			{
				if (schema != null)
				{
					buffer.append(schema);
					buffer.append("."); //$NON-NLS-1$
				}
				buffer.append(db.getQuotedIdentifier(table.getName()));
				buffer.append(" "); //$NON-NLS-1$
				buffer.append(alias);
			}
			else
			{
				SQLAggregationJoinTable join = (SQLAggregationJoinTable) table;
				// Wrapping the text so far in parentheses nests each join; with two joins the
				// result reads "((root t0 LEFT JOIN a t1 ON ...) LEFT JOIN b t2 ON ...)".
				buffer.insert(0, '(');
				buffer.append(" LEFT JOIN "); //$NON-NLS-1$
				if (schema != null)
				{
					buffer.append(schema);
					buffer.append("."); //$NON-NLS-1$
				}
				buffer.append(db.getQuotedIdentifier(table.getName()));
				buffer.append(" "); //$NON-NLS-1$
				buffer.append(alias);
				buffer.append(" ON "); //$NON-NLS-1$
				// Joins the parent's column to the child's column; both identifiers are quoted by
				// the database metadata, the schema prefix is not.
				buffer.append(aliases.get(join.getParentTable()));
				buffer.append('.');
				buffer.append(db.getQuotedIdentifier(join.getParentColumn()));
				buffer.append(" = "); //$NON-NLS-1$
				buffer.append(alias);
				buffer.append('.');
				buffer.append(db.getQuotedIdentifier(join.getChildColumn()));
				buffer.append(')');
			}
		}
		return buffer.toString();
	}

	/**
	 * Adds the table and every ancestor through its parent chain; the set ignores tables already
	 * present.
	 */
	private void addAllTables(SQLAggregationTable table, Set<SQLAggregationTable> tables)
	{
		SQLAggregationTable t = table;
		while (t != null)
		{
			tables.add(t);
			if (t instanceof SQLAggregationJoinTable)
			{
				t = ((SQLAggregationJoinTable) t).getParentTable();
			}
			else
				t = null;
		}
	}

	/**
	 * Walks logical terms recursively and collects the tables of field arguments of comparisons; a
	 * null qualifier or any other term type adds nothing.
	 */
	private void gatherTables(XQualifierTerm qualifier, Set<SQLAggregationTable> tables)
	{
		if (qualifier instanceof XLogicalQualifierTerm)
		{
			for (XQualifierTerm child : ((XLogicalQualifierTerm) qualifier).getTerms())
			{
				gatherTables(child, tables);
			}
		}
		else if (qualifier instanceof XComparatorQualifierTerm)
		{
			for (XExpression expression : ((XComparatorQualifierTerm) qualifier).getArguments())
			{
				if (expression instanceof XExpression.Field)
				{
					addAllTables(((SQLField) ((XExpression.Field) expression).getField())
							.getTable(), tables);
				}
			}
		}
	}

	/**
	 * Returns the distinct quantized values of one field, sorted by the quantizer when within the
	 * limit, or throws AggregatorTooManyRowsException when more than limit values exist.
	 */
	public QuantizedValues getUniqueValues(final SQLField field, IQuantizer quantizer,
		XQualifierTerm qualifier, int limit)
	{
		// Starts case-sensitive only for identity quantizers or non-string results; for non-row
		// fields the result column's metadata can still turn it off.
		boolean caseSensitive =
			quantizer instanceof IIdentityQuantizer || quantizer.getType(field) != DataType.String;
		List<?> values;
		// A row field has no stored values, so its values come from the row count of the joined,
		// filtered tables.
		if (field instanceof SQLRowField)
		{
			Map<SQLAggregationTable, String> aliases = CollectionUtilities.createHashMap();
			String joinClause = createJoinClause(Collections.singletonList(field), qualifier, aliases);
			StringBuffer buffer = new StringBuffer();
			buffer.append("SELECT COUNT(*) AS q_0 FROM "); //$NON-NLS-1$
			buffer.append(joinClause);
			if (qualifier != null)
			{
				buffer
						.append(new SQLQualifierFactory().generateQualifierSQL(qualifier, aliases,
								getDialect()));
			}
			String query = buffer.toString();
			Logger.getLogger(sLoggerName).log(Level.cInfo,
					"Executing query: " + query); //$NON-NLS-1$

			Statement statement = null;
			ResultSet rs = null;
			try
			{
				statement = getConnection().createStatement();
				rs = CancelableQuery.executeCancelableQuery(statement, query);
				// An aggregate without GROUP BY yields exactly one row, so the result of next() is
				// not checked.
				rs.next();
				values = new ConsecutiveIntegerList(rs.getInt(1));
			}
			catch (JDBCConnectionException je)
			{
				throw new AggregatorConnectionException(je);
			}
			catch (SQLException e)
			{
				throw new AggregatorSQLException(this, query, e);
			}
			finally
			{
				if (rs != null)
				{
					try
					{
						rs.close();
					}
					catch (SQLException e)
					{
						e.printStackTrace();
					}
				}
				if (statement != null)
				{
					try
					{
						statement.close();
					}
					catch (SQLException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		else
		{
			List<Object> results = new ArrayList<Object>();
			Map<SQLAggregationTable, String> aliases = CollectionUtilities.createHashMap();
			String joinClause = createJoinClause(Collections.singletonList(field), qualifier, aliases);
			StringBuffer buffer = new StringBuffer();
			buffer.append(((SQLQuantizer) quantizer).generateQuerySQL(field,
					aliases.get(field.getTable())));
			buffer.append(" AS q_0"); //$NON-NLS-1$
			buffer.append(" FROM "); //$NON-NLS-1$
			buffer.append(joinClause);
			if (qualifier != null)
			{
				buffer
						.append(new SQLQualifierFactory().generateQualifierSQL(qualifier, aliases,
								getDialect()));
			}
			// Asks the dialect for limit + 1 rows so that overflow is visible; with limit 100, a
			// 101st row makes the check below throw.
			String query =
				Printf.format(getDialect().getLimitSelectPattern(true), new Object[] {
						buffer.toString(), String.valueOf(limit + 1) });
			Logger.getLogger(sLoggerName).log(Level.cInfo,
					"Executing query: " + query); //$NON-NLS-1$

			Statement statement = null;
			ResultSet rs = null;
			try
			{
				statement = getConnection().createStatement();
				rs = CancelableQuery.executeCancelableQuery(statement, query);
				// Narrows sensitivity by what the database reports for the first result column.
				caseSensitive &= rs.getMetaData().isCaseSensitive(1);
				DataType resultType = ((SQLQuantizer) quantizer).getType(field);
				while (rs.next())
				{
					Object value = null;
					switch (resultType)
					{
						case String:
							value = rs.getString(1);
							break;
						case Date:
							value = rs.getDate(1);
							break;
                        case DateTime:
                            value = rs.getTimestamp(1);
                            break;
						case Double:
							value = rs.getDouble(1);
							break;
						case Integer:
							value = rs.getInt(1);
							break;
					}
					// Checked after each read so that SQL NULL is stored as null rather than as 0
					// from a primitive getter.
					if (rs.wasNull())
						value = null;
					results.add(value);
				}
				// Sorting is skipped when the limit is exceeded, since the check below throws in
				// that case.
				if (results.size() <= limit)
				{
					values = Sorter.sort(results, quantizer.getSort());
				}
				else
				{
					values = results;
				}
			}
			catch (JDBCConnectionException je)
			{
				throw new AggregatorConnectionException(je);
			}
			catch (SQLException e)
			{
				throw new AggregatorSQLException(this, query, e);
			}
			finally
			{
				if (rs != null)
				{
					try
					{
						rs.close();
					}
					catch (SQLException e)
					{
						e.printStackTrace();
					}
				}
				if (statement != null)
				{
					try
					{
						statement.close();
					}
					catch (SQLException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		// Applies to both branches; a row count above limit is also reported as too many values.
		if (values.size() > limit)
		{
			throw new AggregatorTooManyRowsException(Printf.format(Messages
					.getString("SQLAggregatedDataSource_OverItemLimitMsg"), //$NON-NLS-1$
					new Object[] { Integer.valueOf(limit) }));
		}
		return new QuantizedValues(values, caseSensitive);
	}

	private static final XMLTag sUrlTag = new XMLStringTag("url"); //$NON-NLS-1$

	private static final XMLTag sSchemaTag = new XMLStringTag("schema"); //$NON-NLS-1$

	private static final XMLTag cAvailableTablesTag =
		new XMLListTag("available-tables", ChangeList.class, XMLObjectTag //$NON-NLS-1$
				.createGlobalObjectTag("table", SQLAggregationMasterTable.class)); //$NON-NLS-1$

	private static final XMLTag cHiddenTablesTag =
		new XMLListTag("hidden-tables", ChangeList.class, XMLObjectTag //$NON-NLS-1$
				.createGlobalObjectTag("table", SQLAggregationMasterTable.class)); //$NON-NLS-1$

	private static final XMLTag sLabelTag = new XMLStringTag("label"); //$NON-NLS-1$

	/**
	 * Lists the tags that are persisted; getXMLTagValue and setXMLTagValue recognise the same five
	 * tags.
	 */
	public List<XMLTag> getXMLTags()
	{
		List<XMLTag> tags = CollectionUtilities.createArrayList();
		tags.add(sUrlTag);
		tags.add(sSchemaTag);
		tags.add(cAvailableTablesTag);
		tags.add(cHiddenTablesTag);
		tags.add(sLabelTag);
		return tags;
	}

	/**
	 * Tags are matched by identity against the static instances, so any other tag object raises
	 * InvalidTagException.
	 */
	public Object getXMLTagValue(XMLTag tag)
	{
		if (tag == sUrlTag)
		{
			return url;
		}
		else if (tag == sSchemaTag)
		{
			return schema;
		}
		else if (tag == cAvailableTablesTag)
		{
			return tables;
		}
		else if (tag == cHiddenTablesTag)
		{
			return hiddenTables;
		}
		else if (tag == sLabelTag)
		{
			return label;
		}
		else
		{
			throw new InvalidTagException(this, tag);
		}
	}

	/**
	 * URL, schema and label go through their setters, which post changes, reset caches and notify;
	 * the table lists are replaced directly without notification.
	 */
	@SuppressWarnings("unchecked")
	public void setXMLTagValue(XMLTag tag, Object value)
	{
		if (tag == sUrlTag)
		{
			setUrl((String) value);
		}
		else if (tag == sSchemaTag)
		{
			setSchema((String) value);
		}
		else if (tag == cAvailableTablesTag)
		{
			tables = (ChangeList<SQLAggregationMasterTable>) value;
		}
		else if (tag == cHiddenTablesTag)
		{
			hiddenTables = (ChangeList<SQLAggregationMasterTable>) value;
		}
		else if (tag == sLabelTag)
		{
			setLabel((String) value);
		}
		else
		{
			throw new InvalidTagException(this, tag);
		}
	}

	public IAggregatedDataSource getSource()
	{
		return this;
	}

	/**
	 * The dialect is chosen by URL from the registry once and cached until setUrl clears it.
	 */
	public ISQLDialect getDialect()
	{
		if (dialect == null)
		{
			dialect = DialectRegistry.cInstance.getDialect(url);
		}
		return dialect;
	}

	public boolean canModify()
	{
		return cCanModifyDataSource.checkPermission(this, null);
	}

	/**
	 * Tells SQL-specific listeners which table changed, then sends the general change notice.
	 */
	public void tableChanged(SQLAggregationTable table)
	{
		XSQLAggregatedDataSource.Listener[] lA = (XSQLAggregatedDataSource.Listener[]) notifier
				.getListenerArray(XSQLAggregatedDataSource.Listener.class);
		for (int i = 0, mi = lA.length; i < mi; i++)
		{
			XSQLAggregatedDataSource.Listener l = lA[i];
			l.dataSourceTableChanged(this, table);
		}
		notifyChanged();
	}

	public boolean addListener(IListener listener)
	{
		return notifier.addListener(listener);
	}

    public boolean removeListener(IListener listener)
    {
        return notifier.removeListener(listener);
    }

    @Override
    public void dispose()
    {
        clear();
    }

    /**
     * Throws if modification is not permitted; otherwise it drops the schema cache and refreshes
     * every visible and hidden table.
     */
    public void refresh()
    {
		cCanModifyDataSource.assertPermission(this, null);
        databaseSchema = null;
        for (SQLAggregationMasterTable table : tables)
        {
            table.refresh();
        }
        // Copy hidden table list 'cause it's possible that new entries
        // can be added while refreshing
        for (SQLAggregationMasterTable table : new ArrayList<SQLAggregationMasterTable>(hiddenTables))
            table.refresh();
        // Joins are pruned on visible tables only, after all refreshes, and listeners are notified
        // once at the end.
        for (SQLAggregationMasterTable table : tables)
            table.removeInvalidateJoins();
        notifyChanged();
    }
    
    public boolean isFastUpdate()
    {
        return true;
    }

    /**
     * Looks the field up again by table and field name among this source's visible tables.
     */
    public IAggregationField resolveField(IAggregationField field)
    {
        SQLField fld = (SQLField) field;
        return getTable(fld.getTable().getName()).getField(field.getName());
    }
    
    /**
     * Compares schema, label and both table lists, the lists in order and element by element
     * through isEquivalent; any difference in size or order makes them unequal.
     */
    public boolean isEquivalentTo(IAggregatedDataSource obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SQLAggregatedDataSource other = (SQLAggregatedDataSource) obj;
        if (schema == null)
        {
            if (other.schema != null)
                return false;
        }
        else if (!schema.equals(other.schema))
            return false;
        if (label == null)
        {
            if (other.label != null)
                return false;
        }
        else if (!label.equals(other.label))
            return false;

        if (hiddenTables != null)
        {
            if (other.hiddenTables == null)
                return false;
            else
            {
                if (other.hiddenTables.size() != hiddenTables.size())
                    return false;
                for (int ct = 0;ct < hiddenTables.size();ct++)
                {
                    if (!hiddenTables.get(ct).isEquivalent(other.hiddenTables.get(ct)))
                        return false;
                }
            }
        }
        else if (other.hiddenTables != null)
            return false;
        if (tables != null)
        {
            if (other.tables == null)
                return false;
            else
            {
                if (other.tables.size() != tables.size())
                    return false;
                for (int ct = 0;ct < tables.size();ct++)
                {
                    if (!tables.get(ct).isEquivalent(other.tables.get(ct)))
                        return false;
                }
            }
        }
        else if (other.tables != null)
            return false;
        return true;
    }
}
