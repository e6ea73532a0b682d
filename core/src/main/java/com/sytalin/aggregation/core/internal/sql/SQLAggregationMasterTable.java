/*
 * Represents one database table as an aggregation source, reading its columns and foreign-key
 * cross-references from the data source's schema metadata and turning them into typed fields and
 * joins. The field and join lists are loaded lazily by populate and then edited through join,
 * addCalculatedField and the remove methods, and edits that change a list call tableChanged on the
 * data source. State is saved and restored through static XML tags dispatched by identity in
 * getXMLTagValue and setXMLTagValue. An optional row limit wraps the generated FROM text in the
 * dialect's limit syntax. Equality uses only source and table name, while isEquivalent also
 * compares joins and field names in order.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.AggregatorConnectionException;
import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IHasMaxRowsSetting;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationJoinTable;
import com.sytalin.aggregation.core.api.sql.XSQLField;
import com.subx.general.core.api.change.ValueChange;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.subx.general.core.iapi.XCloneContext;
import com.subx.general.core.iapi.change.ChangeList;
import com.subx.general.core.iapi.collection.SubxArrayList;
import com.subx.general.core.iapi.collection.SubxList;
import com.subx.general.core.iapi.logging.StaticLoggerFactory;
import com.subx.general.core.iapi.xml.XMLListTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.core.iapi.xml.XMLStringTag;
import com.subx.general.data.core.api.DataType;
import com.subx.jdbc.core.iapi.meta.Database;
import com.subx.jdbc.core.iapi.meta.DatabaseColumn;
import com.subx.jdbc.core.iapi.meta.DatabaseCrossReference;
import com.subx.jdbc.core.iapi.meta.DatabaseObject;
import com.subx.jdbc.core.iapi.meta.DatabaseSchema;

import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class SQLAggregationMasterTable extends SQLAggregationTable implements IHasMaxRowsSetting {
	private static final Logger logger = StaticLoggerFactory.getLogger(SQLAggregationMasterTable.class);
	protected SQLAggregatedDataSource dataSource;
	protected String tableName;
	/**
	 * Null means not yet loaded; populate and refresh test it, and setXMLTagValue can fill it
	 * without touching the database.
	 */
	protected ChangeList<SQLField> fields;
	/**
	 * Starts as an empty list rather than null, so clone can deep-clone it even before populate
	 * has run.
	 */
	protected ChangeList<SQLAggregationJoinTable> joins = ChangeList.create();
	/**
	 * Bound to this table; replaced by the row-field tag, or by a leading row field in the loaded
	 * fields list.
	 */
	protected SQLRowField rowField = new SQLRowField(this);
	protected boolean maxRowsEnabled;
	/**
	 * Only affects queries while maxRowsEnabled is set; setMaxRowsValue ignores zero and negative
	 * values.
	 */
	protected int maxRowsValue;

	public SQLAggregationMasterTable() {
		this(null, null);
	}
	
	public SQLAggregationMasterTable(SQLAggregatedDataSource source, String table) {
		this(source, table, false, DEFAULT_VALUE);
	}
	
	public SQLAggregationMasterTable(SQLAggregatedDataSource source, String table, boolean maxRowsEnabled, int maxRowsValue) {
		this.dataSource = source;
		this.tableName = table;
		this.maxRowsEnabled = maxRowsEnabled;
		this.maxRowsValue = maxRowsValue;
	}

	@Override
	public String getName() {
		return tableName;
	}

	@Override
	public SQLAggregatedDataSource getSource() {
		return dataSource;
	}
	
	@Override
	public List<SQLField> getAvailableFields() {
		populate();
		return fields;
	}
	
	@Override
	public List<SQLAggregationJoinTable> getJoinedTables() {
		populate();
		return joins;
	}
	
	/**
	 * Loads at most once. Results go into temporary lists first, so a partial read is never
	 * exposed. On SQLException both lists become empty, so later calls return empty lists and do
	 * not retry, and the failure surfaces as AggregatorConnectionException.
	 */
	protected void populate() {
		if (fields == null) {
			SubxList<SQLField> tempFields = new SubxArrayList<>();
			SubxList<SQLAggregationJoinTable> tempJoins = new SubxArrayList<>();
			try {
				fetchTableStructure(tempFields, tempJoins);
				fields = ChangeList.create(tempFields);
				joins = ChangeList.create(tempJoins);
			} catch (SQLException e) {
				this.fields = ChangeList.create();
				this.joins = ChangeList.create();
				throw new AggregatorConnectionException(e);
			}
		}
	}

	/**
	 * With a null table name both lists stay empty and no error is raised.
	 */
	private void fetchTableStructure(SubxList<SQLField> tempFields, SubxList<SQLAggregationJoinTable> tempJoins)
			throws SQLException {
		DatabaseSchema schema = dataSource.getDatabaseSchema();
		if (tableName != null) {
			DatabaseObject myTable = schema.findChild(tableName);
			if (myTable == null) {
				// Raised as SQLException so populate and refresh apply their own error handling.
				throw new SQLException(MessageFormat.format(Messages.getString("SQLAggregationMasterTable_TableMissingOrDataSourceUnavailable"), tableName, getSource().getLabel())); //$NON-NLS-1$
			}
			// If the key query fails with a syntax error, the list stays empty and every column is
			// treated as a non-key column.
			List<DatabaseColumn> primaryKeys = Collections.emptyList();
			try {
				primaryKeys = myTable.getPrimaryKeys();
			} catch (SQLSyntaxErrorException ssee) {
				logger.warn("Unable to get primary keys");
			}
			for (DatabaseColumn column : myTable.getChildren()) {
				try {
					// Any IllegalArgumentException in this block, including the one from the
					// default branch for unhandled types, is caught below, and only that column is
					// skipped.
					DataType type = Utilities.getDataType(column.getType(), column.getSize(), column.getScale());
					boolean isPrimaryKey = primaryKeys.contains(column);
					switch(type) {
						case String: 
							tempFields.add(new SQLStringField(this, column.getName(), isPrimaryKey));
							break;
						case Integer: 
							tempFields.add(new SQLIntegerField(this, column.getName(), isPrimaryKey));
							break;
						case Double: 
							tempFields.add(new SQLNumericField(this, column.getName(), isPrimaryKey));
							break;
						case Date: 
							tempFields.add(new SQLDateField(this, column.getName(), isPrimaryKey));
							break;
						case DateTime: 
							tempFields.add(new SQLDateTimeField(this, column.getName(), isPrimaryKey));
							break;
						default:
							throw new IllegalArgumentException();
					}
				} catch (IllegalArgumentException e) {
					logger.error("SKIPPING : " + column);
				}
			}
			// Composite keys: if columns A and B are both keys, both flags are cleared and one
			// SQLMultiplePrimaryKeyField holding [A, B] is appended after the columns. A single
			// key column keeps its flag.
			List<SQLField> primaryKeyFields = tempFields.stream().filter(SQLField::isPrimaryKey).collect(Collectors.toList());
			if (primaryKeyFields.size() > 1) {
				primaryKeyFields.forEach(f -> f.isPrimaryKey = false);
				tempFields.add(new SQLMultiplePrimaryKeyField(this, primaryKeyFields));
			}

			// For each cross-reference, the join always starts from this table's column. If this
			// table is the primary side, the join is tagged ParentIsPrimary; otherwise the columns
			// are swapped and it is tagged ChildIsPrimary. forceTable supplies the other table,
			// and a join equal to one already collected is skipped.
			if (getSource().isAutoDiscoverJoins()) {
				for (DatabaseCrossReference xref : schema.getParent().getParent().getAllCrossReferences(myTable, false, true)) {
					SQLAggregationJoinTable joinTable; 
					if (xref.getPrimary().equals(myTable)) {
						// We are the primary key table
						SQLAggregationMasterTable child = dataSource.forceTable(xref.getSecondary().getName());
						joinTable = new SQLAggregationJoinTable(this, xref.getPrimaryColumn().getName(), child, xref.getSecondaryColumn().getName(), XSQLAggregationJoinTable.Relationship.ParentIsPrimary);
					} else {
						// We are the foreign key table
						SQLAggregationMasterTable child = dataSource.forceTable(xref.getPrimary().getName());
						joinTable = new SQLAggregationJoinTable(this, xref.getSecondaryColumn().getName(), child, xref.getPrimaryColumn().getName(), XSQLAggregationJoinTable.Relationship.ChildIsPrimary);
					}
					if (!tempJoins.contains(joinTable)) {
						tempJoins.add(joinTable);
					}
				}
			}
		}
	}

	@Override
	public boolean canAddCalculatedField() {
		return getSource().canModify();
	}
	
	@Override
	public boolean canAddJoin() {
		return getSource().canModify();
	}
	
	@Override
	public boolean canRemoveField(XSQLField field) {
		// Only fields currently in the list can be removed, and only when the source allows
		// changes.
		return getSource().canModify() && fields.indexOf(field) >= 0;
	}
	
	@Override
	public boolean canRemoveJoin(XSQLAggregationJoinTable join) {
		return getSource().canModify() && joins.indexOf(join) >= 0;
	}
	
	@Override
	public SQLAggregationJoinTable join(String parentColumn, String childTable, String childColumn, XSQLAggregationJoinTable.Relationship relationship) {
		// Loads first, because a later populate would replace joins and drop a join added before
		// loading.
		populate();
		SQLAggregationJoinTable table = new SQLAggregationJoinTable(this, parentColumn, getSource().forceTable(childTable), childColumn, relationship);
		// A join equal to an existing one is not added twice. The existing instance is returned,
		// and tableChanged is not called.
		int index = joins.indexOf(table);
		if (index < 0) {
			joins.add(table);
			dataSource.tableChanged(this);
			return table;
		} else {
			return joins.get(index);
		}
	}
	
	@Override
	public SQLCustomField addCalculatedField(String name, String sql) throws SQLException {
		// Loads first, for the same reason as join: a later first load would replace the list.
		populate();
		SQLCustomField field = new SQLCustomField(this, name, sql);
		fields.add(field);
		dataSource.tableChanged(this);
		return field;
	}

	@Override
	public void removeField(XSQLField field) {
		// Removal is by equality match. A field that is not in the list leaves everything
		// unchanged and sends no notification.
		int index = fields.indexOf(field); 
		if (index >= 0) {
			fields.remove(index);
			dataSource.tableChanged(this);
		}
	}
	
	@Override
	public void removeJoin(XSQLAggregationJoinTable join) {
		int index = joins.indexOf(join);
		if (index >= 0) {
			joins.remove(index);
			dataSource.tableChanged(this);
		}
	}

	@Override
	public int depth() {
		return 0;
	}
	
	private static final XMLTag cSourceTag = XMLObjectTag.createGlobalObjectTag("source", SQLAggregatedDataSource.class); //$NON-NLS-1$
	private static final XMLTag cTableNameTag = new XMLStringTag("table"); //$NON-NLS-1$
	private static final XMLTag cFieldsTag = new XMLListTag("fields", XMLObjectTag.createGlobalObjectTag("field", IAggregationField.cRegistry)); //$NON-NLS-1$ //$NON-NLS-2$
	private static final XMLTag cJoinsTag = new XMLListTag("joins", XMLObjectTag.createGlobalObjectTag("join", SQLAggregationJoinTable.class)); //$NON-NLS-1$ //$NON-NLS-2$
	private static final XMLTag cRowFieldTag = XMLObjectTag.createGlobalObjectTag("row-field", SQLRowField.class); //$NON-NLS-1$
	private static final XMLTag cMaxRowsEnabledTag = XMLTagFactory.createBooleanTag("max-rows-enabled"); //$NON-NLS-1$
	private static final XMLTag cMaxRowsValueTag = XMLTagFactory.createIntegerTag("max-rows-value"); //$NON-NLS-1$

	static {
		cFieldsTag.setWriteIfEmpty(false);
		cJoinsTag.setWriteIfEmpty(false);
	}
	
	@Override
	public List<XMLTag> getXMLTags() {
		List<XMLTag> list = super.getXMLTags();
		list.add(cSourceTag);
		list.add(cTableNameTag);
		list.add(cFieldsTag);
		list.add(cJoinsTag);
		list.add(cRowFieldTag);
		list.add(cMaxRowsEnabledTag);
		list.add(cMaxRowsValueTag);
		return list;
	}
	
	/**
	 * Tags are compared by reference against the static instances. Unknown tags go to the
	 * superclass, which throws InvalidTagException.
	 */
	@Override
	public Object getXMLTagValue(XMLTag tag) {
		if (tag == cSourceTag) {
			return dataSource;
		} else if (tag == cTableNameTag) {
			return tableName;
		} else if (tag == cFieldsTag) {
			return fields;
		} else if (tag == cJoinsTag) {
			return joins;
		} else if (tag == cRowFieldTag) {
			return rowField;
		} else if (tag == cMaxRowsEnabledTag) {
			return maxRowsEnabled;
		} else if (tag == cMaxRowsValueTag) {
			return maxRowsValue;
		} else {
			return super.getXMLTagValue(tag);
		}
	}

	@Override
	public void setXMLTagValue(XMLTag tag, Object value) {
		if (tag == cSourceTag) {
			dataSource = (SQLAggregatedDataSource) value;
		} else if (tag == cTableNameTag) {
			tableName = (String) value;
		} else if (tag == cFieldsTag) {
			// Stores a copy of the loaded list. A leading SQLRowField is moved out of it into
			// rowField.
			fields = ChangeList.createCopy((List<SQLField>) value);
			if (fields.size() > 0 && fields.get(0) instanceof SQLRowField) {
				// A leading row field in the list becomes our row field
				rowField = (SQLRowField) fields.remove(0);
			} 
		} else if (tag == cJoinsTag) {
			joins = ChangeList.createCopy((List<SQLAggregationJoinTable>) value);
		} else if (tag == cRowFieldTag) {
			rowField = (SQLRowField) value;
		} else if (tag == cMaxRowsEnabledTag) {
			// True only when the value is the Boolean.TRUE instance; null gives false.
			maxRowsEnabled = value == Boolean.TRUE;
		} else if (tag == cMaxRowsValueTag) {
			maxRowsValue = (int)value;
		} else {
			super.setXMLTagValue(tag, value);
		}
	}

	@Override
	public DatabaseObject getDatabaseObject() {
		try {
			return getSource().getDatabaseSchema().findChild(getName());
		} catch (SQLException e) {
			throw new AggregatorConnectionException(e);
		}
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dataSource == null) ? 0 : dataSource.hashCode());
		result = prime * result + ((tableName == null) ? 0 : tableName.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SQLAggregationMasterTable other = (SQLAggregationMasterTable) obj;
		if (tableName == null) {
			if (other.tableName != null)
				return false;
		} else if (!tableName.equals(other.tableName))
			return false;
		if (dataSource == null) {
			if (other.dataSource != null)
				return false;
		} else if (!dataSource.equals(other.dataSource))
			return false;
		return true;
	}
	
	@Override
	public SQLRowField getRowField() {
		return rowField;
	}

	/**
	 * Compares table name, then joins pairwise in order, then field names in order
	 * (case-sensitive). The source is not compared. Field order matters: [ID, NAME] versus [NAME,
	 * ID] fails. getAvailableFields may trigger loading on either table and so can throw
	 * AggregatorConnectionException.
	 */
	public boolean isEquivalent(SQLAggregationMasterTable other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (tableName == null) {
			if (other.tableName != null) {
				return false;
			}
		} else if (!tableName.equals(other.tableName)) {
			return false;
		}
		if (joins == null) {
			if (other.joins != null) {
				return false;
			}
		} else {
			if (other.joins == null) {
				return false;
			}
			if (other.joins.size() != joins.size()) {
				return false;
			}
			for (int ct = 0; ct < joins.size(); ct++) {
				if (!joins.get(ct).isEquivalent(other.joins.get(ct))) {
					return false;
				}
			}
		}
		List<SQLField> myFields = getAvailableFields();
		List<SQLField> otherFields = other.getAvailableFields();
		if (myFields == null) {
			if (otherFields != null) {
				return false;
			}
		} else {
			if (otherFields == null) {
				return false;
			}
			if (myFields.size() != otherFields.size()) {
				return false;
			}
			for (int ct = 0; ct < myFields.size(); ct++) {
				if (!Objects.equals(myFields.get(ct).getName(), otherFields.get(ct).getName())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Rebuilds fields and joins from current metadata. SQLCustomField entries are carried over and
	 * appended after the fresh columns. Joins that were added by hand and not rediscovered are
	 * lost. On failure the existing lists are kept, because the assignments come after the try. No
	 * tableChanged is sent.
	 */
	public void refresh() {
		if (fields == null) {
			populate();
		} else {
			SubxList<SQLField> tempFields = new SubxArrayList<>();
			SubxList<SQLAggregationJoinTable> tempJoins = new SubxArrayList<>();
			try {
				fetchTableStructure(tempFields, tempJoins);
				for (SQLField field : fields) {
					// Preserve custom fields
					if (field instanceof SQLCustomField) {
						tempFields.add(field);
					}
				}
			} catch (SQLException se) {
				throw new AggregatorRuntimeException("Failed ot refresh fields", se);
			}
			fields = ChangeList.create(tempFields);
			joins = ChangeList.create(tempJoins);
		}
	}

	/**
	 * Iterates over a copy because removeJoin changes joins. A join is dropped if its child table
	 * is no longer in the source, or if either column is no longer found by the case-insensitive
	 * getField. Each removal calls tableChanged.
	 */
	public void removeInvalidJoins() {
		if (joins != null) {
			for (SQLAggregationJoinTable joinTable : new ArrayList<>(joins)) {
				if (!getSource().hasTable(joinTable.child)) {
					removeJoin(joinTable);
				} else if (joinTable.parent.getField(joinTable.parentColumn) == null || joinTable.child.getField(joinTable.childColumn) == null) {
					removeJoin(joinTable);
				}
			}
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": " + tableName;
	}
	
	@Override
	public SQLAggregationMasterTable clone() {
		// The begin/end bracket lets objects cloned within this call be looked up, as getCloned
		// does for the source.
		XCloneContext.cInstance.begin();
		try {
			SQLAggregationMasterTable clone = (SQLAggregationMasterTable) XCloneContext.cInstance.clone(this, super.clone());
			clone.dataSource = XCloneContext.cInstance.getCloned(dataSource, false);
			clone.fields = (fields != null) ? fields.deepClone() : null;
			clone.joins = joins.deepClone();
			// A new row field is bound to the clone, since the old one refers back to the original
			// table.
			clone.rowField = new SQLRowField(clone);
			return clone;
		} finally {
			XCloneContext.cInstance.end();
		}
	}

	@Override
	public String generateQueryString(Database db, String schema, String alias) {
		if (maxRowsEnabled) {
			String noAlias = MessageFormat.format("* FROM {0}", super.generateQueryString(db, schema, "")); //$NON-NLS-1$ //$NON-NLS-2$
			String query = dataSource.getDialect().generateLimitQuery(noAlias, maxRowsValue, false);
			return MessageFormat.format("({0}) {1}", query, alias); //$NON-NLS-1$
		} else {
			return super.generateQueryString(db, schema, alias);
		}
		
	}

	@Override
	public boolean hasUnknownLimitSyntax() {
		return dataSource != null && dataSource.hasUnknownLimitSyntax();
	}

	@Override
	public boolean canSetMaxRows() {
		return dataSource != null && !hasUnknownLimitSyntax();
	}

	/**
	 * The stored flag is kept even when the source cannot express a limit; only the reported value
	 * is false then.
	 */
	@Override
	public boolean isMaxRowsEnabled() {
		return canSetMaxRows() && maxRowsEnabled;
	}

	@Override
	public void setMaxRowsEnabled(boolean flag) {
		// Acts only on an actual change. The new value is passed to ValueChange.post together with
		// the old value and a setter, then the source is notified.
		if (maxRowsEnabled != flag) {
			ValueChange.post(maxRowsEnabled, flag, f -> maxRowsEnabled = f);
			dataSource.tableChanged(this);
		}
	}

	@Override
	public int getMaxRowsValue() {
		return maxRowsValue;
	}

	@Override
	public void setMaxRowsValue(int maxRows) {
		// Notifies the source only while the limit is enabled, because otherwise the generated
		// query text does not change.
		if (maxRows > 0 && maxRows != maxRowsValue) {
			ValueChange.post(maxRowsValue, maxRows, v -> maxRowsValue = v);
			if (maxRowsEnabled) {
				// Only cares when its enabled
				dataSource.tableChanged(this);
			}
		}
	}
}
