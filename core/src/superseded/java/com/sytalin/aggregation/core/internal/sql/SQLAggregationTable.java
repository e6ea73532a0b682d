/*
 * Base for SQL aggregation tables, providing lookup of fields by name, labels, fully qualified
 * quoted names and default XML hooks, while subclasses supply fields, joins, source and row field.
 * A factory registry maps the keys "master" and "join" to the two concrete table classes. The
 * default XML methods expose no tags and reject any tag with InvalidTagException, so subclasses
 * append their own tags and handle them before delegating here.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;
import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.factory.AbstractFactoryRegistry;
import com.subx.general.core.iapi.factory.GenericFactory;
import com.subx.jdbc.core.iapi.SQLUtilities;
import com.subx.jdbc.core.iapi.meta.Database;
import com.subx.jdbc.core.iapi.meta.DatabaseObject;

import java.util.List;

public abstract class SQLAggregationTable implements  XSQLAggregationTable, IXMLable
{
  /**
   * prime registers the two concrete kinds under their keys; getProducedType reports the shared
   * base class.
   */
  public static IFactoryRegistry<SQLAggregationTable>  cRegistry = new AbstractFactoryRegistry<SQLAggregationTable>()
  {
    @Override
    protected void prime()
    {
      register("master", GenericFactory.create(SQLAggregationMasterTable.class));
      register("join", GenericFactory.create(SQLAggregationJoinTable.class));
    }

    public Class<SQLAggregationTable>  getProducedType()
    {
      return SQLAggregationTable.class;
    }
  };

  @Override
  public abstract List<SQLField> getAvailableFields();

  @Override
  public abstract List<SQLAggregationJoinTable> getJoinedTables();

  @Override
  public IAggregationField getField(String name)
  {
    // A case-insensitive linear scan that returns the first match or null; for example, "ID" finds
    // a field named "id". The name must not be null, because equalsIgnoreCase is called on it.
    for (IAggregationField field : getAvailableFields())
    {
      if (name.equalsIgnoreCase(field.getName()))
        return field;
    }

    return null;
  }

  @Override
  public String getLabel()
  {
    // The label is the table name passed through SQLUtilities.unsqlify.
    return SQLUtilities.unsqlify(getName());
  }

  @Override
  public abstract SQLAggregatedDataSource getSource();

  @Override
  public abstract SQLAggregationJoinTable join(String parentColumn, String childTable, String childColumn);

  @Override
  public abstract int depth();

  public List<XMLTag> getXMLTags()
  {
    return CollectionUtilities.createArrayList();
  }

  public Object getXMLTagValue(XMLTag tag)
  {
    throw new InvalidTagException(this, tag);
  }

  public void setXMLTagValue(XMLTag tag, Object value)
  {
    throw new InvalidTagException(this, tag);
  }

  public String getFullName()
  {
    // The table name is quoted by the database's identifier rules and prefixed with the quoted
    // schema and a dot only when the schema name is non-empty; otherwise the quoted name stands
    // alone.
    String    schema = getSource().getDatabaseSchema().getQuotedName();
    Database  database = getSource().getDatabaseSchema().getDatabase();
    String    name = database.getQuotedIdentifier(getName());

    if (schema != null && schema.length() > 0)
    {
      return schema + "." + name;
    }
    else
      return name;
  }

  @Override
  public abstract SQLRowField getRowField();

  public abstract DatabaseObject getDatabaseObject();
}
