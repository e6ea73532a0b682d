/*
 * Presents an arbitrary SQL query as a read-only aggregation table. populate runs the resolved
 * query limited to one row and turns each result column's JDBC metadata into a typed SQLField. It
 * also decides whether the query is a plain single-table select ("passthrough"). When it is,
 * naming and query generation fall back to the underlying table through the superclass; otherwise
 * the view is emitted as a parenthesised derived table under the generic view name. Joins,
 * calculated fields and field removal are refused, the field list is cached until refresh clears
 * it, and the SQL text and passthrough flag are persisted through XML tags.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.AggregatorOperationFailedException;
import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationJoinTable;
import com.sytalin.aggregation.core.api.sql.XSQLField;
import com.sytalin.core.iapi.document.ExpressionString;
import com.sytalin.engine.iapi.QInternalModel;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.subx.general.core.iapi.change.ChangeList;
import com.subx.general.core.iapi.logging.StaticLoggerFactory;
import com.subx.general.core.iapi.util.StringUtilities;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.iapi.jdbc.JDBCUtilities;
import com.subx.jdbc.core.iapi.meta.Database;
import com.subx.jdbc.core.iapi.meta.DatabaseColumn;
import com.subx.jdbc.core.iapi.meta.DatabaseObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class SQLAggregationView extends SQLAggregationMasterTable {

    /**
     * Raw query text as entered; expressions in it are resolved only when the query is probed or
     * generated, by resolveAndCheckSQL.
     */
    protected String sql;
    /**
     * Recomputed by populate from column metadata and also restored from XML; it chooses between
     * table-based and derived-table naming and SQL generation.
     */
    protected boolean isPassthrough = false;

    private static final Logger logger = StaticLoggerFactory.getLogger(SQLAggregationView.class);
    
    private final String viewName = Messages.getString("SQLAggregationView.ViewName");
    
    
    public SQLAggregationView() {
        ;
    }
    
    /**
     * The superclass gets a null table name; populate fills the inherited tableName from the
     * column metadata.
     */
    public SQLAggregationView(SQLAggregatedDataSource source, String sql) {
        super(source, null);
        this.sql = sql;
    }

    @Override
    public boolean canAddJoin() {
        return false;
    }

    @Override
    public boolean canRemoveJoin(XSQLAggregationJoinTable join) {
        return false;
    }

    @Override
    public void removeJoin(XSQLAggregationJoinTable join) {
        ;
    }

    @Override
    public boolean canAddCalculatedField() {
        return false;
    }

    @Override
    public SQLCustomField addCalculatedField(String name, String sql) throws SQLException {
        throw new UnsupportedOperationException("Cannot added a calculated field to a View");
    }

    @Override
    public boolean canRemoveField(XSQLField field) {
        return false;
    }

    @Override
    public void removeField(XSQLField field) {
        ;
    }

    @Override
    public void refresh() {
        // Clearing the cache is required because populate does nothing while fields is non-null.
        fields = null;
        populate();
    }

    @Override
    protected synchronized void populate() {
        
        // Any non-null fields value, including the empty list stored on failure, makes later calls
        // return at once until refresh.
        if (fields == null) {

            // Starts from a regex test of the raw, unresolved SQL; the metadata checks below can
            // only turn it off, never on.
            boolean isPassthroughCheck = isSimpleQuery(sql);
            boolean referenceMultipleTables = false;
            List<SQLField> flds = new ArrayList<SQLField>();
            
            String query = resolveAndCheckSQL();
            
            // Only SELECT statements are wrapped; other statements run as they are. The dialect
            // gets the distinct flag so it can build the one-row form around a DISTINCT select,
            // and only the metadata of this probe is read, never its rows.
            if(query.toUpperCase().startsWith("SELECT"))
            {
                boolean distinct = query.toUpperCase().startsWith("SELECT DISTINCT");  //  change our query to check the schema without effecting how it actually runs (ex. "distinct")
                
                query = dataSource.getDialect().generateLimitQuery(query, 1, distinct);
            }
            
            try (Connection conex = dataSource.getConnection();
                 ResultSet rs = JDBCUtilities.createStatement(conex).executeQuery(query);) {

                ResultSetMetaData metaData = rs.getMetaData();

                // JDBC columns are 1-based, so col runs from 1 to the column count inclusive.
                for (int col = 1; col <= metaData.getColumnCount(); col++) {

                    String name = metaData.getColumnName(col);

                    try {

                        // Get the type of column
                        DataType type = JDBCUtilities.getDataType(metaData.getColumnType(col),
                                metaData.getPrecision(col), metaData.getScale(col));

                        String label = metaData.getColumnLabel(col);

                        // A label that differs from the column name means the query renames
                        // columns, so it can no longer pass through to the table, and the label
                        // becomes the field name. Example: "SELECT amt AS total FROM t" yields a
                        // field named total with passthrough off.
                        if (!Objects.equals(label, name)){
                            isPassthroughCheck = false;
                            name = label;
                        }

                        // Get the table name of the column
                        String colTableName = metaData.getTableName(col);

                        // If the column is not in any table table name will be null
                        if (StringUtilities.isNullorEmpty(tableName)){
                            // The first column that reports a table sets tableName and pushes that
                            // column's schema to the data source; a column without a table while
                            // none is known yet turns passthrough off.
                            if (StringUtilities.isNullorEmpty(colTableName)){
                                tableName = null;
                                isPassthroughCheck = false;
                            } else {
                                tableName = colTableName;
                                dataSource.setSchema(metaData.getSchemaName(col));
                            }
                        } else if (! tableName.equals(colTableName)){
                            // Any later column whose table differs from the first, including one
                            // reporting no table, marks the view as multi-table, which later skips
                            // primary key detection.
                            isPassthroughCheck = false;
                            referenceMultipleTables = true;
                        }

                        // Don't detect primary keys here, it will be done later
                        boolean isPrimaryKey = false;

                        SQLField fld;

                        // Create the field
                        switch (type) {
                        // Only Date, DateTime, Integer and Double get dedicated field classes;
                        // every other mapped type becomes a string field.
                        case Date:
                            fld = new SQLDateField(this, name, isPrimaryKey);
                            break;
                        case DateTime:
                            fld = new SQLDateTimeField(this, name, isPrimaryKey);
                            break;
                        case Integer:
                            fld = new SQLIntegerField(this, name, isPrimaryKey);
                            break;
                        case Double:
                            fld = new SQLNumericField(this, name, isPrimaryKey);
                            break;
                        default:
                            fld = new SQLStringField(this, name, isPrimaryKey);
                            break;
                        }

                        // Duplicate detection relies on SQLField equality; before throwing, fields
                        // is set to an empty list so the failed view is not probed again until
                        // refresh.
                        if (flds.contains(fld)){
                            fields = ChangeList.create();
                            throw new AggregatorOperationFailedException(
                                    MessageFormat.format(Messages.getString("SQLAggregationView.DuplicateFieldError"), fld.getName()));
                        }
                        flds.add(fld);
                        // Written after every added column, so the flag ends with the check's
                        // value as of the last column kept; if no column is kept, the earlier
                        // value stays.
                        isPassthrough = isPassthroughCheck;
                    } catch (IllegalArgumentException e) {
                        // A column whose type the mapping rejects with IllegalArgumentException is
                        // left out, and because the label and table checks come after the type
                        // lookup, it does not affect them.
                        logger.error("SKIPPING : {}", name);
                    }
                }

            } catch (OperationCanceledException ce) {

                // The same empty-list guard as for duplicates, so cancellation and SQL failures
                // leave the view with no fields instead of retrying on every call.
                fields = ChangeList.create();
                throw ce;

            } catch (SQLException e) {

                fields = ChangeList.create();
                throw new AggregatorRuntimeException("While getting fields", e);
            }

            // Try to update the primary key, if there is a problem updating
            // we can still populate the fields just without a primary key
            try {
                // Key detection needs a single underlying table; a failure here is only logged, so
                // the fields are still published.
                if (! referenceMultipleTables)
                    updatePrimaryKey(flds);
            } catch (SQLException e){
                logger.error("While checking primary keys", e);
            }

            // Published only after key detection, so a composite key field appended by
            // updatePrimaryKey is included.
            fields = ChangeList.createCopy(flds);
        }
    }

    /**
     * Looks tableName up in the data source's schema and matches fields whose names exactly,
     * case-sensitively, equal a primary key column name. Example: with keys (id, region) and both
     * selected, one SQLMultiplePrimaryKeyField holding both is appended; with only id selected,
     * id's field is flagged directly; with neither, nothing changes.
     */
    private void updatePrimaryKey(List<SQLField> flds) throws SQLException {

        if (tableName != null && tableName.length() > 0){

            DatabaseObject myTable = (DatabaseObject)dataSource.getDatabaseSchema().findChild(tableName);

            // A missing table is reported as SQLException, which populate logs.
            if(myTable == null)
                throw new SQLException(MessageFormat.format(
                        Messages.getString("SQLAggregationMasterTable_TableMissingOrDataSourceUnavailable"),
                        tableName, getSource().getLabel()));

            List<DatabaseColumn> primaryKeys = Collections.emptyList();
            try {
                primaryKeys = myTable.getPrimaryKeys();
            } catch(SQLSyntaxErrorException ssee){
                logger.warn("Unable to get primary keys");
            }

            if (! primaryKeys.isEmpty()){

                List<SQLField> keys = new ArrayList<SQLField>();
                for (SQLField fld: flds){

                    // Check if this 'fld' is a primary key
                    if (primaryKeys.stream().map(DatabaseColumn::getName).anyMatch(n -> n.equals(fld.getName()))){
                        keys.add(fld);
                    }
                }

                if (keys.size() == 1){
                    keys.get(0).isPrimaryKey = true;
                }else if (keys.size() > 1){
                    SQLMultiplePrimaryKeyField keyFld = new SQLMultiplePrimaryKeyField(this, keys);
                    flds.add(keyFld);
                }
            }
        }
    }

    @Override
    public List<SQLAggregationJoinTable> getJoinedTables() {
        return Collections.emptyList();
    }

    @Override
    public SQLAggregationJoinTable join(String parentColumn, String childTable, String childColumn,
            XSQLAggregationJoinTable.Relationship relationship) {
        throw new UnsupportedOperationException("Cannot join a view");
    }

    @Override
    public String getLabel() {
        // A passthrough view with a known table shows the view name combined with the table's
        // label, otherwise just the view name; getName and getFullName follow the same rule.
        if (isPassthrough && tableName != null)
            return MessageFormat.format(Messages.getString("SQLAggregationView.LabelPattern"), viewName, super.getLabel());
        else
            return viewName;
    }

    @Override
    public String getName() {
        return isPassthrough && tableName != null ? super.getName() : viewName;
    }

    @Override
    public String getFullName() {
        return isPassthrough && tableName != null ? super.getFullName() : viewName;
    }

    public String getSQL() {
        return sql;
    }

    @Override
    public String generateQueryString(Database db, String schema, String alias) {
        // Passthrough uses the superclass's table reference; otherwise the query is re-resolved on
        // each call and wrapped as a derived table, e.g. "(SELECT a FROM t) v1" for alias v1.
        if (isPassThroughQuery()){
            return super.generateQueryString(db, schema, alias);
        } else {
            StringBuilder b = new StringBuilder();
            b.append('(');
            b.append(resolveAndCheckSQL());
            b.append(") ");
            b.append(alias);
            return b.toString();
        }
    }

    /**
     * Expressions are resolved against the model's dummy table and environment only when the data
     * source has a model; the result is then sanitized, and a rejected query becomes an
     * AggregatorRuntimeException.
     */
    protected String resolveAndCheckSQL() {
        String query = sql;

        QInternalModel model = (QInternalModel) dataSource.getModel();
        if (model != null) {
            query = ExpressionString.resolveExpressions(sql, model.getDummyTable(), model.getEnvironment());
        }
        try {
            return JDBCUtilities.sanitizeSQL(query, true);
        } catch (SQLException e) {
            throw new AggregatorRuntimeException("Invalid SQL provided to the SQL View", e);
        }
    }

    /**
     * Tags are compared by identity in getXMLTagValue and setXMLTagValue, so these shared
     * instances must be the ones listed by getXMLTags.
     */
    private static final XMLTag sSqlTag = XMLTagFactory.createStringTag("viewSql");

    private static final XMLTag sPassThroughTag = XMLTagFactory.createBooleanTag("passThroughQuery");

    @Override
    public List<XMLTag> getXMLTags() {
        // Appends to the list returned by the superclass, so the view's tags follow the inherited
        // ones.
        List<XMLTag> tags = super.getXMLTags();
        tags.add(sSqlTag);
        tags.add(sPassThroughTag);
        return tags;
    }

    @Override
    public Object getXMLTagValue(XMLTag tag) {
        if (tag == sSqlTag)
            return sql;
        if (tag == sPassThroughTag)
            return isPassthrough;
        else
            return super.getXMLTagValue(tag);
    }

    @Override
    public void setXMLTagValue(XMLTag tag, Object value) {
        // Values are set directly without re-populating; a restored passthrough flag holds until
        // the next populate.
        if (tag == sSqlTag)
            sql = (String) value;
        else if (tag == sPassThroughTag)
            isPassthrough = (Boolean) value;
        else
            super.setXMLTagValue(tag, value);
    }

    @Override
    public boolean isEquivalent(SQLAggregationMasterTable other) {
        // Equivalence compares only the SQL text, not the data source, unlike equals.
        if (other == this)
            return true;

        if (other instanceof SQLAggregationView) {
            SQLAggregationView otherView = (SQLAggregationView) other;

            if (this.sql == null) {
                if (otherView.sql != null)
                    return false;
            } else if (!this.sql.equals(otherView.sql))
                return false;

            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same two members that equals compares, so equal views have equal hash codes.
        result = prime * result + ((dataSource == null) ? 0 : dataSource.hashCode());
        result = prime * result + ((sql == null) ? 0 : sql.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (this == obj)
            return true;
        // Requires the exact same class, so a subclass instance never equals a plain view.
        if (getClass() != obj.getClass())
            return false;
        SQLAggregationView other = (SQLAggregationView) obj;
        if (sql == null) {
            if (other.sql != null)
                return false;
        } else if (!sql.equals(other.sql))
            return false;

        if (dataSource == null) {
            if (other.dataSource != null)
                return false;
        } else if (!dataSource.equals(other.dataSource))
            return false;

        return true;
    }

    public boolean isPassThroughQuery(){
        return isPassthrough;
    }

    /**
     * Whole-string match of a single-table select: SELECT not followed by DISTINCT, any column
     * list, FROM, an optional bare or quoted schema prefix, a table name and an optional alias.
     * Example: "select a, b from sch.orders o" matches, while adding "WHERE x = 1" or a JOIN makes
     * it fail.
     */
    private static Pattern simpleQueryPattern =
            Pattern.compile("^\\s*SELECT\\s+(?!DISTINCT)(?:.*)\\sFROM\\s+([\\\"\\'`\\[]?[\\w]+[\\\"\\'`\\]]?\\.)?([\\\"\\'`\\[]?[\\w]+[\\\"\\'`\\]]?)\\s*(?:[\\\"\\'`\\[]?[\\w]+[\\\"\\'`\\]]?)?",
                            Pattern.CASE_INSENSITIVE|  Pattern.UNIX_LINES);

    /**
     * The query must be non-null; it is trimmed before matching.
     */
    public static boolean isSimpleQuery(String query){
        return simpleQueryPattern.matcher(query.trim()).matches();
    }

    @Override
    public boolean canSetMaxRows() {
        return false;
    }
}
