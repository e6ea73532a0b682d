/*
 * Base for database-backed aggregation fields. Each field names a column of an owning table, and
 * its data source, dialect and database are reached through that table. Subclasses supply getType,
 * which together with the source dialect selects the quantizer and summarizer factories; the first
 * of each is the default. Distinct values for pick lists are fetched once per object in the
 * background and cached, and copyIn clears that cache. XML persistence uses name and owner tags,
 * which subclasses extend.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.AggregatorOperationFailedException;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QuantizedValues;
import com.sytalin.aggregation.core.api.XDataNavPreferences;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.api.sql.XSQLField;
import com.sytalin.aggregation.core.iapi.AsynchronousValueFetcher;
import com.subx.general.core.api.SubxPublicCloneable;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.privilege.Priv;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.core.iapi.xml.XMLStringTag;
import com.subx.jdbc.core.iapi.SQLUtilities;
import com.subx.jdbc.core.iapi.meta.Database;

import java.security.AccessController;
import java.util.Collections;
import java.util.List;

/**
 * Generic representation of a field of an aggregation table backed by a database.
 * Subclasses cover specific flavors such as plain columns or custom SQL expressions.
 * <p/>
 * Fields list the quantizers and summarizers they support, based on their data type
 * and the SQL dialect of their data source.
 */
public abstract class SQLField
        implements XSQLField,
        SubxPublicCloneable {
    /**
     * Owning table. getSource and getSQL both go through it, so it must be set before they are
     * called; after the no-argument constructor, it is set through setXMLTagValue.
     */
    protected SQLAggregationTable table;
    /**
     * Column name as stored; getSQL quotes it for the database and getLabel unsqlifies it for
     * display.
     */
    protected String name;

    protected SQLField() {
    } //  constructor

    protected SQLField(SQLAggregationTable table, String name) {
        this.name = name;
        this.table = table;
    } //  constructor

    /**
     * Returns an empty list when the table has no source; otherwise the list depends on the
     * subclass's getType and the source dialect.
     */
    public List<ISummarizer.Factory<?>> getAvailableSummarizers() {
        if (getSource() == null) {
            return Collections.emptyList();
        }
        return Utilities.getSummarizerFactories(getType(),
                getSource().getDialect());
    } //  getAvailableSummarizers()

    public List<IQuantizer.Factory<?>> getAvailableQuantizers() {
        if (getSource() == null) {
            return Collections.emptyList();
        }
        return Utilities.getQuantizerFactories(getType(), getSource().getDialect());
    } //  getAvailableQuantizers()

    /**
     * Takes the first available factory; with an empty list, as when there is no source, get(0)
     * throws IndexOutOfBoundsException. The same holds for getDefaultSummarizer.
     */
    public IQuantizer.Factory<?> getDefaultQuantizer() {
        return getAvailableQuantizers().get(0);
    } //  getDefaultQuantizer()

    public ISummarizer.Factory<?> getDefaultSummarizer() {
        return getAvailableSummarizers().get(0);
    } //  getDefaultSummarizer()

    /**
     * Shallow copy through Object.clone that shares the table, name and cache state; a
     * CloneNotSupportedException is rethrown wrapped in RuntimeException.
     */
    public SQLField clone() {
        try {
            return (SQLField) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    } //  clone()

    /**
     * Clones and rebinds to newTable, then clears the cached values and the fetcher, since those
     * came from the old table; the next getEnumerableValues call queries the new source.
     */
    public SQLField copyIn(SQLAggregationTable newTable) {
        SQLField result = clone();
        result.table = newTable;
        result.cached = false;
        result.cachedValues = null;
        result.fetcher = null;
        return result;
    } //  copyIn()

    public String getName() {
        return name;
    } //  getName()

    /* (non-Javadoc)
     * @see com.sytalin.aggregation.core.api.IAggregationField#getLabel()
     */
    public String getLabel() {
        return SQLUtilities.unsqlify(getName());
    } //  getLabel()

    /**
     * Qualifies the column name with tableName, giving t, a dot, then the database's quoted form
     * of the name; the quoting rules come from the source's database.
     */
    public String getSQL(String tableName) {
        Database db =
                getSource().getDatabaseSchema().getDatabase();
        return tableName + "."
                + db.getQuotedIdentifier(getName());
    } //  getSQL()

    public SQLAggregatedDataSource getSource() {
        return table.getSource();
    } //  getSource()

    public SQLAggregationTable getTable() {
        return table;
    } //  getTable()

    /**
     * Gets the list of all unique values in the column.
     *
     * @param quantizer  asks (optional) for a set of values that has gone through a quantization process.
     * @param constraint a member of a qualifier tree looking for potential values.
     * @param maxResults the (optional) maximum size of the result.
     *                   If the maximum size is exceeded, the resulting value set is treated as being a partial
     *                   unique values set.
     * @throws AggregatorOperationFailedException
     *          if for whatever reason the operation to get
     *          unique values failed.
     */
    public QuantizedValues getUniqueValues(
            IQuantizer quantizer, XQualifierTerm constraint, int maxResults) {
        return getSource().getUniqueValues(this, quantizer, constraint,
                maxResults);
    } //  getUniqueValues()

    /**
     * Read once at class load from a system property inside doPrivileged, defaulting to true; when
     * false, getEnumerableValues answers every caller with null and never queries.
     */
    private static final boolean cUseEnumerableValues = (Boolean) AccessController.doPrivileged(
            Priv.getBooleanSystemProperty(
            "com.sytalin.aggregation.core.SQLField.UseEnumerableValues",
            true));
    /**
     * Cache state for getEnumerableValues; transient so it is not serialized, and reset by copyIn.
     */
    private transient boolean cached = false;
    private transient List<?> cachedValues = null;
    private transient AsynchronousValueFetcher fetcher;

    /**
     * Synchronized, so concurrent first callers share a single lazily created fetcher. Until
     * cached is true, each call hands its callback to the fetcher; after that, the cached list is
     * returned directly. The fetch uses an identity quantizer, no constraint and the
     * enumerated-values limit from the preferences. A failed fetch caches null and still marks the
     * cache as filled, so later calls get null without querying again.
     */
    public synchronized void getEnumerableValues(IAggregationField.ValuesCallback callback) {
        if (cUseEnumerableValues) {
            if (!cached) {
                if (fetcher == null) {
                    fetcher =
                            new AsynchronousValueFetcher(
                                    new AsynchronousValueFetcher.IValuesFetcher() {
                                        public List<?> getValues() {
                                            List<?> values;
                                            try {
                                                int limit =
                                                XDataNavPreferences.cFactory
                                                .getPreferences()
                                                .getEnumeratedValuesLimit();
                                                values =
                                                getSource().getUniqueValues(
                                                SQLField.this,
                                                new SQLIdentityQuantizer(),
                                                null, limit).getValues();
                                            } catch (
                                                    AggregatorOperationFailedException ao) {
                                                values = null;
                                            }
                                            cachedValues = values;
                                            cached = true;
                                            return values;
                                        } //  getValues()
                                    });
                } //  if ()
                fetcher.getValues(callback);
            } else {
                callback.callBack(cachedValues);
            }
        } else {
            callback.callBack(null);
        }
    } //  getEnumerableValues()

    /**
     * Persisted tags: the name as plain text, and the owning table as a global object reference
     * resolved through SQLAggregationTable.cRegistry.
     */
    private static final XMLTag sNameTag = new XMLStringTag("name");
    private static final XMLTag sTableTag
            = XMLObjectTag.createGlobalObjectTag("owner", SQLAggregationTable.cRegistry);

    public List<XMLTag> getXMLTags() {
        List<XMLTag> tags = CollectionUtilities.createArrayList();
        tags.add(sNameTag);
        tags.add(sTableTag);
        return tags;
    } // getXMLTags()

    /**
     * Subclasses handle their own tags and pass the rest here; a tag unknown to this class throws
     * InvalidTagException in both the getter and the setter.
     */
    public Object getXMLTagValue(XMLTag tag) {
        if (tag == sNameTag) {
            return name;
        } else if (tag == sTableTag) {
            return table;
        } else {
            throw new InvalidTagException(this, tag);
        }
    } // getXMLTagValue()

    public void setXMLTagValue(XMLTag tag, Object value) {
        if (tag == sNameTag) {
            name = (String) value;
        } else if (tag == sTableTag) {
            table = (SQLAggregationTable) value;
        } else {
            throw new InvalidTagException(this, tag);
        }
    } // setXMLTagValue()

    /**
     * Combines the name and table hashes, with null counting as 0, to agree with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((table == null) ? 0 : table.hashCode());
        return result;
    }

    /**
     * Equal only for the exact same runtime class with equal names and equal tables, each null
     * matching only null; a SQLDateField and a SQLDateTimeField with the same name and table are
     * therefore unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SQLField other = (SQLField) obj;
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (table == null) {
            if (other.table != null) {
                return false;
            }
        } else if (!table.equals(other.table)) {
            return false;
        }
        return true;
    }
}
