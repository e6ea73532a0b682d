/*
 * Presents a multi-column primary key as a single string-valued field. The constructor records the
 * names and types of the given columns, joins the names with commas to form the field name, and
 * marks the field as a primary key. getSQL concatenates the quoted columns through the dialect
 * with a '|' literal between them, so each row yields one combined key string. Column names and
 * types are persisted as two extra XML list tags.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.IField;
import com.subx.jdbc.core.iapi.SQLUtilities;
import com.subx.jdbc.core.iapi.meta.Database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class SQLMultiplePrimaryKeyField extends SQLField
{
    private List<String> columnNames;
    private List<DataType> types;

    public SQLMultiplePrimaryKeyField()
    {
        // For serialization
    }

    public SQLMultiplePrimaryKeyField(SQLAggregationTable table, List<SQLField> columns)
    {
        // For columns id and region the name is id,region, while getLabel joins the unsqlified
        // names with a comma and a space.
        super(table, columns.stream().map(SQLField::getName).collect(Collectors.joining(",")), true);
        this.columnNames = columns.stream().map(SQLField::getName).collect(Collectors.toList());
        this.types = columns.stream().map(IField::getType).collect(Collectors.toList());
    }

    @Override
    public DataType getType()
    {
        // The type is String regardless of the column types, because the SQL result is a
        // concatenation.
        return DataType.String;
    }

    public List<String> getColumnNames()
    {
        // These are read-only views over the same lists, so later changes to the underlying lists
        // show through.
        return Collections.unmodifiableList(columnNames);
    }

    public List<DataType> getColumnTypes()
    {
        return Collections.unmodifiableList(types);
    }

    @Override
    public String getLabel()
    {
        return columnNames.stream().map(SQLUtilities::unsqlify).collect(Collectors.joining(", "));
    }

    @Override
    public String getSQL(String alias)
    {
        Database db = getSource().getDatabaseSchema().getDatabase();
        // For columns a and b with alias t, the dialect receives t.a, '|', t.b, with each name
        // quoted by the database; the pipe literal goes only between columns.
        return getSource().getDialect()
                .concatenate(CollectionUtilities.intersperse(
                        columnNames.stream().map(name -> (alias != null ? alias + "." : "") + db.getQuotedIdentifier(name)),
                        "'|'"));
    }

    @Override
    public SQLMultiplePrimaryKeyField clone()
    {
        // The inherited clone is shallow for these lists, so a clone shares columnNames and types
        // with its original.
        return (SQLMultiplePrimaryKeyField) super.clone();
    }

    @Override
    public SQLMultiplePrimaryKeyField copyIn(SQLAggregationTable table)
    {
        return (SQLMultiplePrimaryKeyField) super.copyIn(table);
    }

    // JXS Support

    private static final XMLTag COLUMNS_TAG = XMLTagFactory.createListTag(
            "columns",
            XMLTagFactory.createStringTag("columnName"),
            ArrayList.class);

    private static final XMLTag TYPES_TAG = XMLTagFactory.createListTag(
            "types",
            XMLTagFactory.createEnumTag("type", DataType.class),
            ArrayList.class);

    @Override
    public List<XMLTag> getXMLTags()
    {
        List<XMLTag> tags = super.getXMLTags();
        tags.add(COLUMNS_TAG);
        tags.add(TYPES_TAG);
        return tags;
    }

    @Override
    public Object getXMLTagValue(XMLTag tag)
    {
        if (tag == COLUMNS_TAG)
            return columnNames;
        else if (tag == TYPES_TAG)
            return types;
        else
            return super.getXMLTagValue(tag);
    }

    @Override
    public void setXMLTagValue(XMLTag tag, Object value)
    {
        if (tag == COLUMNS_TAG)
        {
            // This is an unchecked cast; the list's element type is not verified here.
            columnNames = ObjectUtilities.cast(value);
        }
        else if (tag == TYPES_TAG)
        {
            types = ObjectUtilities.cast(value);
        }
        else
        {
            super.setXMLTagValue(tag, value);
        }
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // Column names enter only through the inherited name comparison; the types are added here.
        result = prime * result + ((types == null) ? 0 : types.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        SQLMultiplePrimaryKeyField other = (SQLMultiplePrimaryKeyField) obj;
        if (types == null)
        {
            if (other.types != null)
                return false;
        }
        else if (!types.equals(other.types))
            return false;
        return true;
    }

}
