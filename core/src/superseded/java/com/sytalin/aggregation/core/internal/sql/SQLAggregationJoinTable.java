/*
 * Models a join from a column of a parent table to a column of a child master table, with a
 * relationship kind. Name, label, fields, joins and capabilities are delegated to the child.
 * Anything the child returns is rebased through copyIn onto this join, so it refers to this join's
 * path rather than the bare master table. Changes made through the join are mapped back onto the
 * child, and the source is notified with this join. State is stored through XML tags, plus a
 * deprecated parent tag that older files still use.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.sql.XSQLAggregationJoinTable;
import com.sytalin.aggregation.core.api.sql.XSQLField;
import com.subx.general.core.api.SubxPublicCloneable;
import com.subx.general.core.api.xml.XMLContext;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.collection.Converter;
import com.subx.general.core.iapi.xml.IHasDeprecatedTags;
import com.subx.general.core.iapi.xml.XMLEnumTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.core.iapi.xml.XMLStringTag;
import com.subx.jdbc.core.iapi.meta.DatabaseObject;

import java.sql.SQLException;
import java.util.List;

public class SQLAggregationJoinTable extends SQLAggregationTable implements XSQLAggregationJoinTable,
		SubxPublicCloneable, IHasDeprecatedTags
{
	/**
	 * May itself be a join, which is why depth recurses through it.
	 */
	SQLAggregationTable parent;

	String parentColumn;

	/**
	 * The master table that supplies the name, label, fields, nested joins and database object.
	 */
	SQLAggregationMasterTable child;

	String childColumn;

	XSQLAggregationJoinTable.Relationship relationship;

	public SQLAggregationJoinTable()
	{
		// Leaves every field null so XML loading can fill them; child must be set before methods
		// that delegate to it are called.
		this(null, null, null, null, null);
	}

	public SQLAggregationJoinTable(
		SQLAggregationTable parent,
		String parentColumn,
		SQLAggregationMasterTable child,
		String childColumn,
		XSQLAggregationJoinTable.Relationship relationship)
	{
		this.parent = parent;
		this.parentColumn = parentColumn;
		this.child = child;
		this.childColumn = childColumn;
		this.relationship = relationship;
	}

	public String getLabel()
	{
		return child.getLabel();
	}

	public int depth()
	{
		// One more than the parent; a join whose parent reports depth 2 reports 3.
		return parent.depth() + 1;
	}

	public SQLAggregationTable getParentTable()
	{
		return parent;
	}

	public String getParentColumn()
	{
		return parentColumn;
	}

	public String getChildColumn()
	{
		return childColumn;
	}

	public XSQLAggregationJoinTable.Relationship getRelationship()
	{
		return relationship;
	}

	public String getName()
	{
		return child.getName();
	}

	public SQLAggregatedDataSource getSource()
	{
		// Unlike getName and getLabel, this tolerates a null child and returns null.
		return child == null ? null : child.getSource();
	}

	@Override
	public SQLAggregationJoinTable clone()
	{
		try
		{
			return (SQLAggregationJoinTable)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Replaces only the parent, keeping the child and columns shared through the shallow clone.
	 * The new parent must have the same name as the current one, or IllegalArgumentException is
	 * thrown.
	 */
	protected SQLAggregationJoinTable copyIn(SQLAggregationTable parent)
	{
		if (!parent.getName().equals(this.parent.getName()))
			throw new IllegalArgumentException("Must be same table: " + parent.getName() + " = "
				+ this.parent.getName());
		SQLAggregationJoinTable copy = clone();
		copy.parent = parent;
		return copy;
	}

	@Override
	public List<SQLField> getAvailableFields()
	{
		// Each child field is copied so it references this join rather than the master table.
		return CollectionUtilities.convertToList(child.getAvailableFields(),
			new Converter<SQLField, SQLField>()
			{
				public SQLField convert(SQLField value)
				{
					return value.copyIn(SQLAggregationJoinTable.this);
				}
			});
	}

	@Override
	public List<SQLAggregationJoinTable> getJoinedTables()
	{
		// The child's joins have the master table as parent, so copyIn(this) passes its name
		// check: this join's name is the child's name.
		return CollectionUtilities.convertToList(child.getJoinedTables(),
			new Converter<SQLAggregationJoinTable, SQLAggregationJoinTable>()
			{
				public SQLAggregationJoinTable convert(SQLAggregationJoinTable value)
				{
					return value.copyIn(SQLAggregationJoinTable.this);
				}
			});
	}

	public boolean canAddCalculatedField()
	{
		return child.canAddCalculatedField();
	}

	public boolean canAddJoin()
	{
		return child.canAddJoin();
	}

	public boolean canRemoveField(XSQLField field)
	{
		// Requires a modifiable source, and the field must equal one of the rebased fields, not
		// one bound to the master table.
		if (getSource().canModify())
			if (getAvailableFields().indexOf(field) >= 0)
				return true;
		return false;
	}

	public boolean canRemoveJoin(XSQLAggregationJoinTable join)
	{
		if (getSource().canModify())
			if (getJoinedTables().indexOf(join) >= 0)
				return true;
		return false;
	}

	public SQLAggregationJoinTable join(String parentColumn, String childTable, String childColumn)
	{
		// The child creates the join, and the result is rebased so its parent is this join.
		return child.join(parentColumn, childTable, childColumn).copyIn(this);
	}

	public SQLCustomField addCalculatedField(String name, String sql) throws SQLException
	{
		return child.addCalculatedField(name, sql).copyIn(this);
	}

	public void removeField(XSQLField field)
	{
		// The path-specific field is mapped back onto the child before removal; the source is then
		// told about this join, not the child.
		child.removeField(((SQLField)field).copyIn(child));
		getSource().tableChanged(this);
	}

	public void removeJoin(XSQLAggregationJoinTable join)
	{
		// Same mapping as removeField: the join is rebased onto the child so the child can find
		// its own copy.
		child.removeJoin(((SQLAggregationJoinTable)join).copyIn(child));
		getSource().tableChanged(this);
	}

	/**
	 * The parent tag resolves through the table registry because the parent can be a master table
	 * or another join. The child tag is fixed to the master table class.
	 */
	private static final XMLTag cParentTableTag = XMLObjectTag.createGlobalObjectTag(
		"parent",
		SQLAggregationTable.cRegistry);

	private static final XMLTag cParentColumnNameTag = new XMLStringTag("parent-column");

	private static final XMLTag cChildTableTag = XMLObjectTag.createGlobalObjectTag(
		"child",
		SQLAggregationMasterTable.class);

	private static final XMLTag cChildColumnNameTag = new XMLStringTag("child-column");

	private static final XMLTag cRelationshipTag = new XMLEnumTag(
		"relationship",
		XSQLAggregationJoinTable.Relationship.class);

	@Override
	public List<XMLTag> getXMLTags()
	{
		// The superclass tags come first; the five join tags follow.
		List<XMLTag> list = super.getXMLTags();
		list.add(cParentTableTag);
		list.add(cParentColumnNameTag);
		list.add(cChildTableTag);
		list.add(cChildColumnNameTag);
		list.add(cRelationshipTag);
		return list;
	}

	@Override
	public Object getXMLTagValue(XMLTag tag)
	{
		if (tag == cParentTableTag)
			return parent;
		if (tag == cParentColumnNameTag)
			return parentColumn;
		if (tag == cChildTableTag)
			return child;
		if (tag == cChildColumnNameTag)
			return childColumn;
		if (tag == cRelationshipTag)
			return relationship;

		return super.getXMLTagValue(tag);
	}

	@Override
	public void setXMLTagValue(XMLTag tag, Object value)
	{
		if (tag == cParentTableTag)
			parent = (SQLAggregationTable)value;
		else if (tag == cParentColumnNameTag)
			parentColumn = (String)value;
		else if (tag == cChildTableTag)
			child = (SQLAggregationMasterTable)value;
		else if (tag == cChildColumnNameTag)
			childColumn = (String)value;
		else if (tag == cRelationshipTag)
			relationship = (XSQLAggregationJoinTable.Relationship)value;
		else
			super.setXMLTagValue(tag, value);
	}

	private static final XMLTag sDeprecatedParentTag = XMLObjectTag.createGlobalObjectTag(
		"parent",
		SQLAggregationMasterTable.class);

	public XMLTag findDeprecatedTag(String name)
	{
		// Only when the current XML context version is 3200 or lower does "parent" resolve to the
		// master-typed tag; otherwise null is returned.
		int version = XMLContext.getCurrentContext().getTagVersion();
		// older files stored the parent as a master table
		if (version <= 3200)
			if (name.equals(sDeprecatedParentTag.getName()))
				return sDeprecatedParentTag;
		return null;
	}

	public String resolveNameForTag(XMLTag deprecatedTag, Object value)
	{
		// The value is stored straight into parent, and null is returned.
		if (deprecatedTag == sDeprecatedParentTag)
			parent = (SQLAggregationTable)value;
		return null;
	}

	public DatabaseObject getDatabaseObject()
	{
		return child.getDatabaseObject();
	}

	public SQLRowField getRowField()
	{
		// The row field belongs to the parent and is rebased onto this join; it is null when the
		// parent has none.
		SQLRowField rowField = parent.getRowField();
		if (rowField != null)
			return rowField.copyIn(this);
		return null;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((child == null) ? 0 : child.hashCode());
		result = prime * result + ((childColumn == null) ? 0 : childColumn.hashCode());
		// The parent contributes only the hash of its name, so building the hash never asks the
		// parent for its own hash.
		result = prime * result + ((parent == null) ? 0 : parent.getName().hashCode());
		result = prime * result + ((parentColumn == null) ? 0 : parentColumn.hashCode());
		result = prime * result + ((relationship == null) ? 0 : relationship.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		SQLAggregationJoinTable other = (SQLAggregationJoinTable)obj;
		// All five fields must match, with null matching only null; parent and child use full
		// equality.
		if (child == null)
		{
			if (other.child != null)
			{
				return false;
			}
		}
		else if (!child.equals(other.child))
		{
			return false;
		}
		if (childColumn == null)
		{
			if (other.childColumn != null)
			{
				return false;
			}
		}
		else if (!childColumn.equals(other.childColumn))
		{
			return false;
		}
		if (parent == null)
		{
			if (other.parent != null)
			{
				return false;
			}
		}
		else if (!parent.equals(other.parent))
		{
			return false;
		}
		if (parentColumn == null)
		{
			if (other.parentColumn != null)
			{
				return false;
			}
		}
		else if (!parentColumn.equals(other.parentColumn))
		{
			return false;
		}
		if (relationship == null)
		{
			if (other.relationship != null)
			{
				return false;
			}
		}
		else if (!relationship.equals(other.relationship))
		{
			return false;
		}
		return true;
	}

	/**
	 * A looser test than equals: the child and parent are compared by name only, so copies on
	 * different paths whose tables share names count as equivalent. other must be non-null.
	 */
	public boolean isEquivalent(SQLAggregationJoinTable other)
	{
		if (child == null)
		{
			if (other.child != null)
			{
				return false;
			}
		}
		else if (!child.getName().equals(other.child.getName()))
		{
			return false;
		}
		if (childColumn == null)
		{
			if (other.childColumn != null)
			{
				return false;
			}
		}
		else if (!childColumn.equals(other.childColumn))
		{
			return false;
		}
		if (parent == null)
		{
			if (other.parent != null)
			{
				return false;
			}
		}
		else if (!parent.getName().equals(other.parent.getName()))
		{
			return false;
		}
		if (parentColumn == null)
		{
			if (other.parentColumn != null)
			{
				return false;
			}
		}
		else if (!parentColumn.equals(other.parentColumn))
		{
			return false;
		}
		if (relationship == null)
		{
			if (other.relationship != null)
			{
				return false;
			}
		}
		else if (!relationship.equals(other.relationship))
		{
			return false;
		}
		return true;
	}
}
