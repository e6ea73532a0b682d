/*
 * Treats one named database table as an aggregation table whose fields and foreign-key joins are
 * read lazily from schema metadata. The fields list stays null until populate runs, so
 * getAvailableFields, getJoinedTables, join and addCalculatedField each call populate before
 * touching the lists. Methods that change fields or joins report it to the source through
 * tableChanged. Equality and hashing use only the source and table name, while isEquivalent also
 * compares joins and field names in order. The XML tags read and write every persistent member,
 * and refresh re-reads columns while keeping calculated fields.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.AggregatorConnectionException;
import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationJoinTable;
import com.sytalin.aggregation.core.api.sql.XSQLField;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.change.ChangeList;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.collection.SubxArrayList;
import com.subx.general.core.iapi.collection.SubxList;
import com.subx.general.core.iapi.logging.Level;
import com.subx.general.core.iapi.logging.Logger;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.core.iapi.xml.XMLListTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.core.iapi.xml.XMLStringTag;
import com.subx.general.data.core.api.DataType;
import com.subx.jdbc.core.iapi.meta.Database;
import com.subx.jdbc.core.iapi.meta.DatabaseCatalog;
import com.subx.jdbc.core.iapi.meta.DatabaseColumn;
import com.subx.jdbc.core.iapi.meta.DatabaseCrossReference;
import com.subx.jdbc.core.iapi.meta.DatabaseObject;
import com.subx.jdbc.core.iapi.meta.DatabaseSchema;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SQLAggregationMasterTable extends SQLAggregationTable
{
  /**
   * The data source that supplies the schema, table lookups and change notifications; it is half
   * of this table's identity in equals and hashCode.
   */
  protected SQLAggregatedDataSource        source;
  /**
   * Table name, returned by getName and used to look up the table in the schema; it is the other
   * half of the identity.
   */
  protected String                         table;
  /**
   * Null means metadata has not been fetched yet, and populate checks exactly that; loading from
   * XML also sets it, which stops a later fetch.
   */
  protected ChangeList<SQLField>           fields;
  /**
   * Starts empty but is replaced by populate, so joins added before populate runs would be lost.
   */
  protected ChangeList<SQLAggregationJoinTable>  joins = ChangeList.create();
  /**
   * Created with this table as owner, and placed first in the fields list by each metadata fetch.
   */
  protected SQLRowField                    rowField = new SQLRowField(this);

  /**
   * getXMLTagValue and setXMLTagValue compare these tags by identity, so each must stay a single
   * shared instance.
   */
  private static final XMLTag              cSourceTag    = XMLObjectTag.createGlobalObjectTag("source", SQLAggregatedDataSource.class);
  private static final XMLTag              cTableNameTag = new XMLStringTag("table");
  private static final XMLTag              cFieldsTag    = new XMLListTag("fields", XMLObjectTag.createGlobalObjectTag("field", IAggregationField.cRegistry));
  private static final XMLTag              cJoinsTag   = new XMLListTag("joins", XMLObjectTag.createGlobalObjectTag("join", SQLAggregationJoinTable.class));
  private static final XMLTag              cRowFieldTag  = XMLObjectTag.createGlobalObjectTag("row-field", SQLRowField.class);

  static
  {
    // Empty field and join lists are left out of written XML.
    cFieldsTag.setWriteIfEmpty(false);
    cJoinsTag.setWriteIfEmpty(false);
  }

  public SQLAggregationMasterTable()
  {
    // Leaves source and table null until setXMLTagValue fills them.
    this(null, null);
  }

  public SQLAggregationMasterTable(SQLAggregatedDataSource source, String table)
  {
    this.source   = source;
    this.table    = table;
  }

  @Override
  public String getName()
  {
    return table;
  }

  @Override
  public SQLAggregatedDataSource getSource()
  {
    return source;
  }

  @Override
  public List<SQLField> getAvailableFields()
  {
    populate();
    return fields;
  }

  @Override
  public List<SQLAggregationJoinTable> getJoinedTables()
  {
    populate();
    return joins;
  }

  protected void populate()
  {
    // The fetch runs only while fields is null. Because it builds into temporary lists first, a
    // fetch that throws leaves fields null, and the next call tries again.
    if (fields == null)
    {
      SubxList<SQLField>           tempFields = new SubxArrayList<SQLField>();
      SubxList<SQLAggregationJoinTable>  tempJoins  = new SubxArrayList<SQLAggregationJoinTable>();

      fetchTableStructure(tempFields, tempJoins);

      // Joins are replaced together with fields, so the empty list created at construction is
      // discarded here.
      fields = ChangeList.create(tempFields);
      joins  = ChangeList.create(tempJoins);
    }
  }

  /**
   * Fills the given lists from schema metadata in a fixed order: the row field, then one typed
   * field per column, then one join per foreign key. An SQLException anywhere is rethrown as
   * AggregatorConnectionException.
   */
  private void fetchTableStructure(SubxList<SQLField> tempFields, SubxList<SQLAggregationJoinTable> tempJoins)
  {
    try
    {
      DatabaseSchema schema = source.getDatabaseSchema();
      
      // With a null table name, neither fields nor joins are added.
      if (table != null)
      {
        DatabaseObject t = (DatabaseObject) schema.findChild(table);

        if (t != null)
        {
          // Added first, so the row field always sits at index 0, which matters for the positional
          // comparison in isEquivalent.
          tempFields.add(rowField);

          for (DatabaseColumn column : t.getChildren())
          {
            // A column that raises IllegalArgumentException, including any type outside the five
            // handled cases, is logged as skipped and does not stop the remaining columns.
            try
            {
              DataType type = Utilities.getDataType(column.getType());

              switch (type)
              {
                case String:
                {
                  tempFields.add(new SQLStringField(source, this, column.getName()));
                  break;
                }
                case Double:
                {
                  tempFields.add(new SQLNumericField(source, this, column.getName()));
                  break;
                }
                case Integer:
                {
                  tempFields.add(new SQLIntegerField(source, this, column.getName()));
                  break;
                }
                case Date:
                {
                  tempFields.add(new SQLDateField(source, this, column.getName()));
                  break;
                }
                case DateTime:
                {
                  tempFields.add(new SQLDateTimeField(source, this, column.getName()));
                  break;
                }
                default:
                {
                  throw new IllegalArgumentException();
                }
              }
            }
            catch (IllegalArgumentException e)
            {
              Logger.getLogger("com.sytalin.aggregation.core.internal.sql").log(Level.cSevere, "SKIPPING : " + column);
            }
          }
        }

        List<DatabaseObject> others = CollectionUtilities.createArrayList();

        for (String name : source.getTableNames())
        {
          if (!name.equals(getName()))
          {
            DatabaseObject t2 = (DatabaseObject) schema.findChild(name);

            if (t2 != null)
              others.add(t2);
          }
        }

        // Foreign key relationships become joins, oriented by which side holds the primary key
        for (DatabaseCrossReference xref : ((Database) ((DatabaseCatalog) schema.getParent()).getParent()).getAllCrossReferences(t, false))
        {
          SQLAggregationJoinTable    table;

          // Roles follow the key. If orders.customer_id references customers.id, then for
          // customers the join is parent customers/id, child orders/customer_id, ParentIsPrimary.
          // For orders it is parent orders/customer_id, child customers/id, ChildIsPrimary. In
          // both cases the other side's master table comes from source.forceTable.
          if (xref.getPrimary().equals(t))
          {
            SQLAggregationMasterTable child = source.forceTable(xref.getSecondary().getName());

            table = new SQLAggregationJoinTable(this, xref.getPrimaryColumn().getName(), child, xref.getSecondaryColumn().getName(), XSQLAggregationJoinTable.Relationship.ParentIsPrimary);
          }
          else
          {
            SQLAggregationMasterTable child = source.forceTable(xref.getPrimary().getName());

            table = new SQLAggregationJoinTable(this, xref.getSecondaryColumn().getName(), child, xref.getPrimaryColumn().getName(), XSQLAggregationJoinTable.Relationship.ChildIsPrimary);
          }

          // Duplicates are found with the join class's equals, so two foreign keys that produce
          // equal joins add only one entry.
          if (!tempJoins.contains(table))
            tempJoins.add(table);
        }
      }
    }
    catch (SQLException e)
    {
      throw new AggregatorConnectionException(e);
    }
  }

  @Override
  public boolean canAddCalculatedField()
  {
    // Adding calculated fields and joins both depend only on whether the source allows changes.
    return getSource().canModify();
  }

  @Override
  public boolean canAddJoin()
  {
    return getSource().canModify();
  }

  @Override
  public boolean canRemoveField(XSQLField field)
  {
    // True only when the source allows changes and the field is present in this table's list,
    // matched by equals.
    if (getSource().canModify() && fields.indexOf(field) >= 0)
      return true;
    else
      return false;
  }

  @Override
  public boolean canRemoveJoin(XSQLAggregationJoinTable join)
  {
    if (getSource().canModify() && joins.indexOf(join) >= 0)
      return true;
    else
      return false;
  }

  @Override
  public SQLAggregationJoinTable join(String parentColumn, String childTable, String childColumn)
  {
    // Populating first puts the new join into the fetched list; otherwise a later populate would
    // replace joins and drop it.
    populate();

    // Joins created by hand are always marked Peers, unlike the key-derived ones.
    SQLAggregationJoinTable  table = new SQLAggregationJoinTable(this, parentColumn, getSource().forceTable(childTable), childColumn, XSQLAggregationJoinTable.Relationship.Peers);

    // A duplicate join (by equals) throws rather than being ignored; only a new join notifies the
    // source.
    if (!joins.contains(table))
    {
      joins.add(table);
      source.tableChanged(this);
      return table;
    }
    else
      throw new AggregatorRuntimeException(Messages.getString("SQLAggregationMasterTable_JoinAlreadyExistsErrorMsg"));
  }

  @Override
  public SQLCustomField addCalculatedField(String name, String sql) throws SQLException
  {
    // fields is null before population, so populate must run before the add.
    populate();

    // If building the field throws SQLException, it propagates before the list or the source is
    // touched.
    SQLCustomField    field  = new SQLCustomField(source, this, name, sql);

    fields.add(field);
    source.tableChanged(this);

    return field;
  }

  @Override
  public void removeField(XSQLField field)
  {
    // Removes only the first equal entry and notifies the source only when something was removed;
    // an absent field is ignored.
    int     index  = fields.indexOf(field);

    if (index >= 0)
    {
      fields.remove(index);
      source.tableChanged(this);
    }
  }

  @Override
  public void removeJoin(XSQLAggregationJoinTable join)
  {
    // Same as removeField: only an existing join is removed and reported.
    int   index  = joins.indexOf(join);

    if (index >= 0)
    {
      joins.remove(index);
      source.tableChanged(this);
    }
  }

  @Override
  public int depth()
  {
    // Master tables report depth zero.
    return 0;
  }

  @Override
  public List<XMLTag> getXMLTags()
  {
    // The superclass returns a new list on each call, so appending these five tags changes nothing
    // shared.
    List<XMLTag>   list = super.getXMLTags();

    list.add(cSourceTag);
    list.add(cTableNameTag);
    list.add(cFieldsTag);
    list.add(cJoinsTag);
    list.add(cRowFieldTag);

    return list;
  }

  @Override
  public Object getXMLTagValue(XMLTag tag)
  {
    // Fields are returned as stored, so they are null if metadata was never fetched. Tags not
    // handled here go to the superclass, which throws InvalidTagException.
    if (tag == cSourceTag)
      return source;
    else if (tag == cTableNameTag)
      return table;
    else if (tag == cFieldsTag)
      return fields;
    else if (tag == cJoinsTag)
      return joins;
    else if (tag == cRowFieldTag)
      return rowField;
    else
      return super.getXMLTagValue(tag);
  }

  @Override
  public void setXMLTagValue(XMLTag tag, Object value)
  {
    // Loaded lists are copied into new change lists. Setting fields marks the table as populated,
    // so the loaded fields are kept rather than fetched again.
    if (tag == cSourceTag)
      source = (SQLAggregatedDataSource) value;
    else if (tag == cTableNameTag)
      table = (String) value;
    else if (tag == cFieldsTag)
      fields = ChangeList.createCopy((List<SQLField>) value);
    else if (tag == cJoinsTag)
      joins = ChangeList.createCopy((List<SQLAggregationJoinTable>) value);
    else if (tag == cRowFieldTag)
      rowField = (SQLRowField) value;
    else
      super.setXMLTagValue(tag, value);
  }

  @Override
  public DatabaseObject getDatabaseObject()
  {
    try
    {
      // Looks the table up by name on every call without caching; an SQLException becomes
      // AggregatorConnectionException.
      return (DatabaseObject) getSource().getDatabaseSchema().findChild(getName());
    }
    catch (SQLException e)
    {
      throw new AggregatorConnectionException(e);
    }
  }

  @Override
  public int hashCode()
  {
    // Only source and table name are hashed, matching equals, so tables that differ only in fields
    // or joins share a hash and are equal.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((source == null) ? 0 : source.hashCode());
    result = prime * result + ((table == null) ? 0 : table.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // The exact runtime class must match, so a subclass instance never equals a plain master
    // table.
    if (getClass() != obj.getClass())
      return false;
    SQLAggregationMasterTable other = (SQLAggregationMasterTable) obj;
    if (source == null)
    {
      if (other.source != null)
        return false;
    }
    else if (!source.equals(other.source))
      return false;
    if (table == null)
    {
      if (other.table != null)
        return false;
    }
    else if (!table.equals(other.table))
      return false;
    return true;
  }

  @Override
  public SQLRowField getRowField()
  {
    return rowField;
  }

  /**
   * A structural comparison that goes beyond equals. It compares the table name, the joins
   * pairwise by position, and the field names by position, but not the source. For example, fields
   * [row, id, total] and [row, total, id] are not equivalent because names are matched index by
   * index.
   */
  public boolean isEquivalent(SQLAggregationMasterTable other)
  {
    if (this == other)
      return true;
    if (other == null)
      return false;
    if (table == null)
    {
      if (other.table != null)
        return false;
    }
    else if (!table.equals(other.table))
      return false;
    // A null join list is equivalent only to another null list; the same rule applies to fields
    // below.
    if (joins != null)
    {
      if (other.joins != null)
      {
        if (other.joins.size() != joins.size())
          return false;

        for (int ct = 0; ct < joins.size(); ct++)
        {
          if (!joins.get(ct).isEquivalent(other.joins.get(ct)))
            return false;
        }
      }
      else
        return false;
    }
    else if (other.joins != null)
      return false;

    if (fields != null)
    {
      if (other.fields != null)
      {
        if (fields.size() != other.fields.size())
          return false;

        for (int ct = 0; ct < fields.size(); ct++)
        {
          if (!ObjectUtilities.equals(fields.get(ct).getName(), other.fields.get(ct).getName()))
            return false;
        }

        return true;
      }
      else
        return false;
    }
    else if (other.fields != null)
      return false;

    return true;
  }

  public void refresh()
  {
    // Before any population this just populates. Otherwise it re-reads columns and appends the
    // existing calculated fields after them, so schema columns come first. Only fields is
    // replaced; the current joins list is kept.
    if (fields != null)
    {
      SubxList<SQLField>           tempFields = new SubxArrayList<SQLField>();
      SubxList<SQLAggregationJoinTable>  tempJoins  = new SubxArrayList<SQLAggregationJoinTable>();

      fetchTableStructure(tempFields, tempJoins);

      for (SQLField field : fields)
      {
        if (field instanceof SQLCustomField)
          tempFields.add(field);
      }
      
      fields = ChangeList.create(tempFields);
    }
    else
      populate();
  }

  /**
   * Removes each join whose parent or child column no longer names a field, using the
   * case-insensitive getField; each removal notifies the source.
   */
  public void removeInvalidateJoins()
  {
    if (joins != null)
    {
      // Loops over a copy because removeJoin changes joins during the loop.
      for (SQLAggregationJoinTable join : new ArrayList<SQLAggregationJoinTable>(joins))
      {
        if (join.parent.getField(join.parentColumn) == null || join.child.getField(join.childColumn) == null)
        {
          removeJoin(join);
        }
      }
    }
  }

}
