package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.sql.XSQLAggregationJoinTable;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;
import com.sytalin.aggregation.core.api.sql.XSQLField;
import com.subx.general.core.api.xml.XMLContext;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.XCloneContext;
import com.subx.general.core.iapi.xml.IHasDeprecatedTags;
import com.subx.general.core.iapi.xml.XMLEnumTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.core.iapi.xml.XMLStringTag;
import com.subx.jdbc.core.iapi.meta.DatabaseObject;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A join in an aggregation data source - a table and the connection to
 * its parent table.
 */
public class SQLAggregationJoinTable extends SQLAggregationTable
			implements XSQLAggregationJoinTable, IHasDeprecatedTags {
	/**
	 * The parent table.
	 */
	SQLAggregationTable parent;

	/**
	 * The column name in the parent table.
	 */
	String parentColumn;

	/**
	 * The table joined onto the parent.
	 */
	SQLAggregationMasterTable child;

	/**
	 * The column in the child table.
	 */
	String childColumn;

	/**
	 * The cardinality of the join, i.e., 1-1, 1-to-many, etc.
	 */
	XSQLAggregationJoinTable.Relationship relationship;

	/** 
	 * This is needed for the reader/writer.
	 */
	public SQLAggregationJoinTable() {
		this(null, null, null, null, null);
	}

	public SQLAggregationJoinTable(
			final SQLAggregationTable parent,
			final String parentColumn,
			final SQLAggregationMasterTable table,
			final String column,
			final XSQLAggregationJoinTable.Relationship relationship) {
		this.parent = parent;
		this.parentColumn = parentColumn;
		this.child = table;
		this.childColumn = column;
		this.relationship = relationship;
	}
	
	@Override
	public String getLabel() {
		return child.getLabel();
	}

	/**
	 * Depth always exceeds our parent.
	 */
	public int depth() {
		// Needs a parent. A master table has depth 0, so a join on it has depth 1 and a join
		// reached through that join has depth 2.
		return parent.depth() + 1;
	}

	public SQLAggregationTable getParentTable() {
		return parent;
	}

	public String getParentColumn() {
		return parentColumn;
	}

	public XSQLAggregationTable getChildTable() {
		return child;
	}

	public String getChildColumn() {
		return childColumn;
	}

	public Relationship getRelationship() {
		return relationship;
	}

	/**
	 * Uses the child table's name.
	 */
	public String getName() {
		return child.getName();
	}

	public SQLAggregatedDataSource getSource() {
		// The child table can be null.
		return child == null ? null : child.getSource();
	}

	/**
	 * Puts a table in a new parent context.
	 */
	protected SQLAggregationJoinTable copyWithNewParent(SQLAggregationTable newParent) {
		// Joins are matched by table name only, so a join can be re-parented onto any object whose
		// getName() matches, such as a join table, which reports its child's name. Any other
		// parent throws IllegalArgumentException.
		if (!newParent.getName().equals(this.parent.getName()))
			throw new IllegalArgumentException("Must be same table: " + newParent.getName() + " = " + this.parent.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		return new SQLAggregationJoinTable(
				newParent, parentColumn, child, childColumn, relationship);
	}

	/**
	 * The available fields of the child table, copied into this table.
	 */
	@Override
	public List<SQLField> getAvailableFields() {
		// Every call builds new copies owned by this join. Changing the returned list does not
		// change the child, and canRemoveField's indexOf depends on how SQLField compares a copy
		// with the original.
		return this.child.getAvailableFields().stream()
				.map(f -> f.copyIn(this))
				.collect(Collectors.toList());		
	}

	@Override
	public List<SQLAggregationJoinTable> getJoinedTables() {
		// The child's joins are re-parented onto this join, so nested joins report this join as
		// their parent and get depth one greater.
		return this.child.getJoinedTables().stream()
				.map(f -> f.copyWithNewParent(this))
				.collect(Collectors.toList());
	}

	@Override
	public boolean canAddCalculatedField() {
		return false;
	}

	@Override
	public boolean canAddJoin() {
		return child.canAddJoin();
	}

	/**
	 * We can remove a field so long as we can modify and so long as
	 * there is a field to remove.
	 */
	public boolean canRemoveField(XSQLField field) {
		return getSource().canModify()
				&& getAvailableFields().indexOf(field) >= 0;
	}

	/**
	 * We can remove a join table so long as we can modify and so long
	 * as there is a join to remove.
	 */
	public boolean canRemoveJoin(XSQLAggregationJoinTable joinedTable) {
		return getSource().canModify()
				&& getJoinedTables().indexOf(joinedTable) >= 0;
	}

	@Override
	public SQLAggregationJoinTable join(String parentColumn, String child,
			String childColumn, Relationship relationship) {
		// The new join is stored in the child with the child as its parent. The caller gets a copy
		// re-parented onto this join.
		return this.child.join(parentColumn, child, childColumn, relationship)
				.copyWithNewParent(this);
	}

	/**
	 * Adds a calculated field to the child table and copies it into
	 * this table.
	 */
	@Override
	public SQLCustomField addCalculatedField(String name, String expr) throws SQLException {
		return child.addCalculatedField(name, expr).copyIn(this);
	}

	@Override
	public void removeField(XSQLField field) {
		// The field is copied back into the child's context before removal, because the child's
		// list holds fields owned by the child. The change is reported against this join, not the
		// child.
		this.child.removeField(((SQLField) field).copyIn(this.child));
		this.getSource().tableChanged(this);
	}

	/**
	 * Removes the given join.
	 */
	@Override
	public void removeJoin(XSQLAggregationJoinTable join) {
		// Un-copy the join into the child's context and remove it there.
		this.child.removeJoin(
				((SQLAggregationJoinTable) join).copyWithNewParent(this.child));
		this.getSource().tableChanged(this);
	}

	private final static XMLTag
		cParentTableTag =
			XMLObjectTag.createGlobalObjectTag("parent", //$NON-NLS-1$
					SQLAggregationTable.cRegistry),
		cParentColumnNameTag =
			new XMLStringTag("parent-column"), //$NON-NLS-1$
		cChildTableTag =
			XMLObjectTag.createGlobalObjectTag("child", //$NON-NLS-1$
					SQLAggregationMasterTable.class),
		cChildColumnNameTag =
			new XMLStringTag("child-column"), //$NON-NLS-1$
		cRelationshipTag =
			new XMLEnumTag("relationship", XSQLAggregationJoinTable.Relationship.class); //$NON-NLS-1$
	
	@Override
	public List<XMLTag> getXMLTags() {
		List<XMLTag> list = super.getXMLTags();

		list.add(cParentTableTag);
		list.add(cParentColumnNameTag);
		list.add(cChildTableTag);
		list.add(cChildColumnNameTag);
		list.add(cRelationshipTag);
		
		return list;
	}

	@Override
	public Object getXMLTagValue(XMLTag tag) {
		if (tag == cParentTableTag)
			return this.parent;
		else if (tag == cParentColumnNameTag)
			return this.parentColumn;
		else if (tag == cChildTableTag)
			return this.child;
		else if (tag == cChildColumnNameTag)
			return this.childColumn;
		else if (tag == cRelationshipTag)
			return this.relationship;
		else 
			return super.getXMLTagValue(tag);
	}

	@Override
	public void setXMLTagValue(XMLTag tag, Object value) {
		if (tag == cParentTableTag)
			this.parent = (SQLAggregationTable)value;
		else if (tag == cParentColumnNameTag)
			this.parentColumn = (String)value;
		else if (tag == cChildTableTag)
			this.child = (SQLAggregationMasterTable)value;
		else if (tag == cChildColumnNameTag)
			this.childColumn = (String)value;
		else if (tag == cRelationshipTag)
			this.relationship = (XSQLAggregationJoinTable.Relationship)value;
		else 
			super.setXMLTagValue(tag, value);
	}
	
	private final static XMLTag sDeprecatedParentTag =
			XMLObjectTag.createGlobalObjectTag("parent", //$NON-NLS-1$
			    SQLAggregationMasterTable.class);

	/**
	 * Files with tag version 3200 or below stored the "parent" tag as
	 * a master table.
	 */
	public XMLTag findDeprecatedTag(String name) {
		int version = XMLContext.getCurrentContext().getTagVersion();
	    // Only files written at tag version 3200 or lower map "parent" to a master table. Newer
	    // files use cParentTableTag, which resolves through the table registry.
	    if ((version <= 3200) && name.equals(sDeprecatedParentTag.getName())) {
	        return sDeprecatedParentTag;
	    } else {
	        return null;
	    }
	}

	/**
	 * Automatically sets the parent.
	 */
	public String resolveNameForTag(XMLTag deprecatedTag, Object value) {
		if (deprecatedTag == sDeprecatedParentTag) {
			this.parent = (SQLAggregationTable)value;
		}
		// Assigns the parent directly and returns null.
		return null;
	}

	@Override
	public DatabaseObject getDatabaseObject() {
		return child.getDatabaseObject();
	}

	/**
	 * Uses the parent's row field, copied into this table.
	 */
	@Override
	public SQLRowField getRowField() {
		// The row field comes from the parent, not the child. It is null when the parent has none.
		SQLRowField rowField = parent.getRowField();

		if (rowField != null)
			return rowField.copyIn(this);
		else
			return null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((child == null) ? 0 : child.hashCode());
		result = prime * result
				+ ((childColumn == null) ? 0 : childColumn.hashCode());
		// The parent is hashed by name only, while equals compares the whole parent. Equal parents
		// must therefore have equal names to keep the two consistent.
		result = prime * result + ((parent == null) ? 0 : parent.getName().hashCode());
		result = prime * result
				+ ((parentColumn == null) ? 0 : parentColumn.hashCode());
		result = prime * result
				+ ((relationship == null) ? 0 : relationship.hashCode());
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
		SQLAggregationJoinTable other = (SQLAggregationJoinTable) obj;
		if (child == null) {
			if (other.child != null)
				return false;
		} else if (!child.equals(other.child))
			return false;
		if (childColumn == null) {
			if (other.childColumn != null)
				return false;
		} else if (!childColumn.equals(other.childColumn))
			return false;
		if (parent == null) {
			if (other.parent != null)
				return false;
		} else if (!parent.equals(other.parent))
			return false;
		if (parentColumn == null) {
			if (other.parentColumn != null)
				return false;
		} else if (!parentColumn.equals(other.parentColumn))
			return false;
		if (relationship == null) {
			if (other.relationship != null)
				return false;
		} else if (!relationship.equals(other.relationship))
			return false;
		return true;
	}

	/**
	 * Essentially something is the same if it has the same name,
	 * so that we don't test the whole rest of the table.
	 */
	public boolean isEquivalent(SQLAggregationJoinTable other) {
		// Compares child and parent by name rather than by equals. other must be non-null.
		if (child == null) {
			if (other.child != null)
				return false;
		} else if (!child.getName().equals(other.child.getName()))
			return false;
		if (childColumn == null) {
			if (other.childColumn != null)
				return false;
		} else if (!childColumn.equals(other.childColumn))
			return false;
		if (parent == null) {
			if (other.parent != null)
				return false;
		} else if (!parent.getName().equals(other.parent.getName()))
			return false;
		if (parentColumn == null) {
			if (other.parentColumn != null)
				return false;
		} else if (!parentColumn.equals(other.parentColumn))
			return false;
		if (relationship == null) {
			if (other.relationship != null)
				return false;
		} else if (!relationship.equals(other.relationship))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Gives for example "SQLAggregationJoinTable: orders on customer_id = customers.id". Both
		// child and parent must be set.
		return MessageFormat.format(
				"{0}: {1} on {2} = {3}.{4}",
				getClass().getSimpleName(),
				child.getName(),
				childColumn,
				parent.getName(),
				parentColumn);
	}

	@Override
	public SQLAggregationJoinTable clone() {
		// begin and end bracket the whole clone pass. The finally block ensures end runs even if
		// cloning the parent or child fails.
		XCloneContext.cInstance.begin();
		try {
			SQLAggregationJoinTable clone = (SQLAggregationJoinTable) XCloneContext.cInstance.clone(this, super.clone());
			clone.parent = (SQLAggregationTable) XCloneContext.cInstance.clone(this.parent);
			clone.child = (SQLAggregationMasterTable) XCloneContext.cInstance.clone(this.child);
			return clone;
		} finally {
			XCloneContext.cInstance.end();
		}
	}
}
