/*
 * Defines a field computed from a user SQL expression over its table's columns. setRawSQL checks a
 * new expression by running it against the table limited to one row, takes the field's type from
 * the result's first column, and puts the old text back on failure. getSQL later rewrites the
 * expression, qualifying each identifier that names a table column with the query alias. Name and
 * SQL changes are posted as ValueChange objects and announced through the data source, and
 * equality is by identity.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.sql.AggregatorSQLException;
import com.sytalin.aggregation.core.api.sql.XSQLCustomField;
import com.subx.general.core.api.change.ValueChange;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.xml.XMLEnumTag;
import com.subx.general.core.iapi.xml.XMLStringTag;
import com.subx.general.data.core.api.DataType;
import com.subx.jdbc.core.iapi.meta.DatabaseColumn;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLCustomField extends SQLField implements XSQLCustomField {

    /**
     * Raw expression text; qualifying with an alias happens only in getSQL.
     */
    String sql;
    /**
     * Set by setRawSQL from the probe's metadata, or restored from XML.
     */
    DataType type;


    public SQLCustomField() {
        ;
    }

    public SQLCustomField(SQLAggregationTable table, String name, String sql) throws SQLException {
        super(table, name, false);
        this.setRawSQL(sql);
    }

    /**
     * Returns a pattern that matches plain SQL identifiers and, when a quote string is given, quoted identifiers.
     */
    public static Pattern getPattern(String quoteString) {

        // Standard SQL Names contain only letters, digits, or the underscore,
        // and start with a letter.
        if (quoteString == null)
            return Pattern.compile("([A-Za-z][A-Za-z0-9_]*)");

        // A plain identifier, or a quoted identifier in which the quote is escaped by doubling it
        return Pattern.compile("([A-Za-z][A-Za-z0-9_]*|(\\" + quoteString + "([^\\" + quoteString + "]|\\" + quoteString + "\\"
                + quoteString + ")*\\" + quoteString + "))");
    }

    @Override
    public String getSQL(String alias) {

        // The database's quote string lets quoted identifiers match as single tokens.
        Pattern pattern = getPattern(getSource().getDatabaseSchema().getDatabase().getQuoteString());
        StringBuffer buffer = new StringBuffer();
        Matcher matcher = pattern.matcher(sql);
        Set<String> columns = new HashSet<String>();

        try {

            // Column names are lowercased so the comparison below ignores case.
            for (DatabaseColumn column : getTable().getDatabaseObject().getChildren()) {

                columns.add(column.getName().toLowerCase());
            }

        } catch (SQLException e) {

            throw new AggregatorSQLException(getSource(), e);
        }

        while (matcher.find()) {

            String value = matcher.group();

            // Only bare identifiers can match, because a quoted token keeps its quotes. Example:
            // "price * qty" with alias t and columns PRICE and QTY becomes "t.price * t.qty",
            // while words that are not column names stay as written.
            if (columns.contains(value.toLowerCase())) {
                // quoteReplacement keeps any $ or backslash in the text from being read as a group
                // reference.
                matcher.appendReplacement(buffer, Matcher.quoteReplacement(alias + "." + value));
            } else {
                matcher.appendReplacement(buffer, Matcher.quoteReplacement(value));
            }
        }

        // Copies the text after the last match.
        matcher.appendTail(buffer);

        return buffer.toString();
    }

    @Override
    public void setRawSQL(String newSql) throws SQLException {

        // Kept so the text can be put back if validation fails.
        String old = this.sql;

        new ValueChange(this.sql, newSql, v -> sql = v).post();

        SQLAggregatedDataSource source = table.getSource();

        try (Connection connex = source.getConnection(); Statement s = connex.createStatement()) {

            // The probe appends " FROM " and the table's full name to the expression and asks the
            // dialect for a one-row distinct form; only its metadata is read.
            String actualSQL = source.getDialect().generateLimitQuery(sql + " FROM " + table.getFullName(), 1, true);

            try (ResultSet rs = s.executeQuery(actualSQL)) {
                ResultSetMetaData meta = rs.getMetaData();

                int mtype = meta.getColumnType(1);
                int prec = meta.getPrecision(1);
                int scale = meta.getScale(1);

                try {
                    // An IllegalArgumentException from the type mapping is rethrown as
                    // SQLException, so the handler below restores the text.
                    DataType dataType = Utilities.getDataType(mtype, prec, scale); 
                    ValueChange.post(type, dataType, t -> type = t);
                } catch (IllegalArgumentException ie) {
                    throw new SQLException(Messages.getString("SQLCustomField.UnsupportedTypeMsg"));
                }
            }
        } catch (SQLException e) {

            // Assigns the old text back directly and rethrows; notifyChanged runs only when
            // validation succeeds.
            this.sql = old;
            throw e;
        }
        source.notifyChanged();
    }

    @Override
    public String getRawSQL() {
        return sql;
    }


    @Override
    public void setName(String newName) {
        new ValueChange(this.name, newName, v -> name = v).post();
        getSource().notifyChanged();
    }

    @Override
    public String getLabel() {
        return getName();
    }

    @Override
    public DataType getType() {
        return type;
    }

    @Override
    public SQLCustomField clone() {
        return (SQLCustomField) super.clone();
    }

    /**
     * Copies this SQL field into the given table
     *
     * @param table
     *            Given table
     * @return Copied field
     *
     */
    @Override
    public SQLCustomField copyIn(SQLAggregationTable table) {
        return (SQLCustomField) super.copyIn(table);
    }

    private static final XMLTag cTypeTag = new XMLEnumTag("type", DataType.class);
    private static final XMLTag cSQLTag = new XMLStringTag("sql");

    @Override
    public List<XMLTag> getXMLTags() {
        List<XMLTag> tags = super.getXMLTags();
        tags.add(cTypeTag);
        tags.add(cSQLTag);
        return tags;
    }

    @Override
    public Object getXMLTagValue(XMLTag tag) {
        if (tag == cTypeTag)
            return type;
        else if (tag == cSQLTag)
            return sql;
        else
            return super.getXMLTagValue(tag);
    }

    @Override
    public void setXMLTagValue(XMLTag tag, Object value) {
        // XML restore sets type and SQL without running the validation query.
        if (tag == cTypeTag)
            type = (DataType) value;
        else if (tag == cSQLTag)
            sql = (String) value;
        else
            super.setXMLTagValue(tag, value);
    }

    @Override
    public boolean equals(Object obj) {
        // Identity equality: two custom fields with the same name and SQL are still distinct, and
        // hashCode agrees with it.
        return obj == this;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
