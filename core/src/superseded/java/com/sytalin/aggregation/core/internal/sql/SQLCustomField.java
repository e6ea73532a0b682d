/*
 * Represents a table field defined by a free SQL expression instead of a stored column. setRawSQL
 * stores the text, probes the database with a one-row select of it from the owning table and
 * records the reported type. getSQL later prefixes each column name in the text with a query
 * alias. Changes to the text, type and name are posted as ValueChange objects, and the data source
 * is then notified.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.sql.AggregatorSQLException;
import com.sytalin.aggregation.core.api.sql.XSQLCustomField;
import com.subx.general.core.api.change.ValueChange;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.Printf;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.xml.XMLEnumTag;
import com.subx.general.core.iapi.xml.XMLStringTag;
import com.subx.general.data.core.api.DataType;
import com.subx.jdbc.core.iapi.meta.DatabaseColumn;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLCustomField
        extends SQLField
        implements XSQLCustomField {
    /**
     * Expression text with unqualified column names; getSQL qualifies them anew on each call.
     */
    String sql;
    DataType type;

    public SQLCustomField() {
        super();
    } //  constructor

    /**
     * Runs setRawSQL, so construction queries the data source and throws SQLException if the
     * expression does not execute there.
     */
    public SQLCustomField(SQLAggregatedDataSource source, SQLAggregationTable table, String name, String sql) throws SQLException {
        super(table, name);
        setRawSQL(sql);
    } // constructor

    /**
     * A null quote matches only bare identifiers: a letter, then letters, digits or underscores,
     * in any case. Otherwise a token may also be a quoted identifier whose body holds non-quote
     * characters or doubled quotes, so with quote " the text "a""b" is a single token.
     */
    public static Pattern getPattern(String quote) {
        if (quote == null) {
            return Pattern.compile("([a-z][a-z0-9_]*)", Pattern.CASE_INSENSITIVE);
        }
        return Pattern.compile("([a-z][a-z0-9_]*|" + // a simple identifier
                "(\\" + quote + // or a quoted identifier
                "(" +
                "[^\\" + quote + "]" +
                "|" +
                "\\" + quote + "\\" + quote +
                ")*" +
                "\\" + quote +
                "))", Pattern.CASE_INSENSITIVE
        );
    } //  getPattern()

    /**
     * Each token whose lowercased text equals a lowercased column name of the table becomes alias,
     * dot, token; all other text is kept. With alias t and columns price and qty, "SUM(price *
     * qty)" becomes "SUM(t.price * t.qty)"; SUM is matched but is not a column. A failure while
     * reading the columns surfaces as AggregatorSQLException.
     */
    public String getSQL(String alias) {
        Pattern pattern = getPattern(getSource().getDatabaseSchema().getDatabase().getQuoteString());
        StringBuffer buffer = new StringBuffer();
        Matcher matcher = pattern.matcher(sql);
        Set<String> columns = CollectionUtilities.createHashSet();
        try {
            for (DatabaseColumn column : getTable().getDatabaseObject().getChildren()) {
                columns.add(column.getName().toLowerCase());
            }
        } catch (SQLException e) {
            throw new AggregatorSQLException(getSource(), e);
        }
        while (matcher.find()) {
            String value = matcher.group();
            if (columns.contains(value.toLowerCase())) {
                matcher.appendReplacement(buffer, alias + "." + value);
            } else {
                matcher.appendReplacement(buffer, value);
            }
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    } //  getSQL()

    /**
     * The probe fills the dialect's limit-select pattern with the expression, FROM and the table's
     * full name, and a limit of 1, then maps the type of column 1 to a DataType. On SQLException
     * the old text is put back by direct assignment, the type stays as it was, and no notification
     * is sent.
     */
    public void setRawSQL(String sql) throws SQLException {
        String old = this.sql;
        new ValueChange<String>(this.sql, sql) {
            @Override
            protected void set(String value) {
                SQLCustomField.this.sql = value;
            }
        }.post();
        SQLAggregatedDataSource source = table.getSource();
        try {
            Connection connection = source.getConnection();
            Statement statement = connection.createStatement();
            ResultSet resultSet = statement.executeQuery(
                    Printf.format(
                            // assume that generated SQL will always
                            // ultimately support limit clause
                            source.getDialect().getLimitSelectPattern(true),
                            this.sql + " FROM " + table.getFullName(),
                            "1"
                    )
            );
            ResultSetMetaData meta = resultSet.getMetaData();
            int columnType = meta.getColumnType(1);
            resultSet.close();
            statement.close();
            final DataType dataType = Utilities.getDataType(columnType);
            new ValueChange<DataType>(type, dataType) {
                @Override
                protected void set(DataType value) {
                    SQLCustomField.this.type = value;
                }
            }.post();
        } catch (SQLException e) {
            this.sql = old;
            throw e;
        }
        source.notifyChanged();
    } //  setRawSQL()

    public String getRawSQL() {
        return sql;
    } //  getRawSQL()

    public void setName(String newName) {
        new ValueChange<String>(this.name, newName) {
            @Override
            protected void set(String value) {
                SQLCustomField.this.name = value;
            }
        }.post();
        getSource().notifyChanged();
    } //  setName()

    public DataType getType() {
        return type;
    }

    public SQLCustomField clone() {
        return (SQLCustomField) super.clone();
    }

    public SQLCustomField copyIn(SQLAggregationTable newTable) {
        return (SQLCustomField) super.copyIn(newTable);
    }

    private static final XMLTag cTypeTag = new XMLEnumTag("type", DataType.class);
    private static final XMLTag cSQLTag = new XMLStringTag("sql");

    public List<XMLTag> getXMLTags() {
        List<XMLTag> tags = super.getXMLTags();
        tags.add(cTypeTag);
        tags.add(cSQLTag);
        return tags;
    }

    public Object getXMLTagValue(XMLTag tag) {
        if (tag == cTypeTag) {
            return type;
        }
        if (tag == cSQLTag) {
            return sql;
        }
        return super.getXMLTagValue(tag);
    }

    /**
     * Assigns the fields directly, so loading from XML runs no probe, posts no change and sends no
     * notification.
     */
    public void setXMLTagValue(XMLTag tag, Object value) {
        if (tag == cTypeTag) {
            this.type = (DataType) value;
        } else if (tag == cSQLTag) {
            this.sql = (String) value;
        } else {
            super.setXMLTagValue(tag, value);
        }
    }

    /**
     * Identity equality replaces SQLField's name-and-table comparison, so two custom fields with
     * the same name and table are distinct; hashCode is identity-based to match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
