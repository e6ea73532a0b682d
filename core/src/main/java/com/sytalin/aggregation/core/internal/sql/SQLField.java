/*
 * Base class for a named column of an SQLAggregationTable that supplies its quantizers,
 * summarizers, SQL text and a lazily fetched list of distinct values. The field registers a
 * listener with its table's data source. The listener clears the distinct-value cache when the
 * source changes or refreshes, and on refresh it also re-reads the primary key flag from the
 * table's field of the same name. getEnumerableValues fills that cache through an
 * AsynchronousValueFetcher that queries the source with an identity quantizer. Persistence uses
 * three XML tags, and equality depends only on name and table.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.AggregatorOperationFailedException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QuantizedValues;
import com.sytalin.aggregation.core.api.XDataNavPreferences;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationJoinTable;
import com.sytalin.aggregation.core.api.sql.XSQLField;
import com.sytalin.aggregation.core.iapi.AsynchronousValueFetcher;
import com.subx.general.core.api.SubxPublicCloneable;
import com.subx.general.core.api.notification.WeakReferenceListener;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.subx.general.core.iapi.IVolatile;
import com.subx.general.core.iapi.XCloneContext;
import com.subx.general.core.iapi.privilege.Priv;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.core.iapi.xml.XMLStringTag;
import com.subx.jdbc.core.iapi.SQLUtilities;
import com.subx.jdbc.core.iapi.meta.Database;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class SQLField implements XSQLField, SubxPublicCloneable, IVolatile
{
    protected SQLAggregationTable table;
    protected String name;
    protected boolean isPrimaryKey;

    /**
     * Kept as a field so the listener lives as long as this field does, while the source is only
     * handed a WeakReferenceListener wrapper; each listener clears the cache of the instance that
     * created it.
     */
    XSQLAggregatedDataSource.Listener listener = createListener();

    protected XSQLAggregatedDataSource.Listener createListener()
    {
        return new XSQLAggregatedDataSource.ListenerAdapter()
        {
            @Override
            public void dataSourceDidChange(IAggregatedDataSource source)
            {
                // Marks the cached distinct values as stale, so the next getEnumerableValues call
                // queries again.
                cached = false;
            }

            @Override
            public void dataDidRefresh(IAggregatedDataSource sqlAggregatedDataSource)
            {
                cached = false;
                // Pick up the table's current primary key flag for this field
                if (table.getField(name) != null)
                {
                    // If the table no longer has a field with this name, the previous flag is
                    // kept.
                    isPrimaryKey = table.getField(name).isPrimaryKey;
                }
            }
        };
    }

    protected SQLField()
    {
        // For serialization
    }

    protected SQLField(SQLAggregationTable table, String name, boolean isPrimaryKey)
    {
        this.name = name;
        this.table = table;
        this.isPrimaryKey = isPrimaryKey;
        // When the table has no source, no listener is registered here, so source events never
        // clear this field's cache.
        if (table.getSource() != null)
        {
            table.getSource().addListener(WeakReferenceListener.create(listener));
        }
    }

    @Override
    public IAggregationField.ValidationStatus isValid()
    {
        // VALID or INVALID is decided only while connected; membership uses equals, so any listed
        // field with the same name and table counts as present.
        if (getSource().isConnected())
        {
            if (table.getAvailableFields().contains(this))
            {
                return IAggregationField.ValidationStatus.VALID;
            }
            else
            {
                return IAggregationField.ValidationStatus.INVALID;
            }
        }
        else
        {
            return IAggregationField.ValidationStatus.UNKOWN;
        }
    }

    @Override
    public List<ISummarizer.Factory<?>> getAvailableSummarizers()
    {
        if (getSource() == null)
        {
            return Collections.emptyList();
        }
        else
        {
            return Utilities.getSummarizerFactories(getType(), getSource().getDialect());
        }
    }

    @Override
    public List<IQuantizer.Factory<?>> getAvailableQuantizers()
    {
        if (getSource() == null)
        {
            return Collections.emptyList();
        }
        else
        {
            List<IQuantizer.Factory<?>> quantizers = Utilities.getQuantizerFactories(getType(), getSource().getDialect());
            if (isPrimaryKey())
            {
                // The list is copied before adding, so the list returned by Utilities is not
                // modified.
                quantizers = new ArrayList<>(quantizers);
                quantizers.add(PrimaryKeySQLLabelQuantizer.FACTORY);
            }
            return quantizers;
        }
    }

    @Override
    public IQuantizer.Factory<?> getDefaultQuantizer()
    {
        // Takes the first factory; with no source the list is empty and get(0) throws
        // IndexOutOfBoundsException, as getDefaultSummarizer does too.
        return getAvailableQuantizers().get(0);
    }

    @Override
    public ISummarizer.Factory<?> getDefaultSummarizer()
    {
        return getAvailableSummarizers().get(0);
    }

    @Override
    public SQLField clone()
    {
        // begin and end bracket the clone so that getCloned resolves the table within one cloning
        // context; the finally block keeps end paired with begin even when cloning fails.
        XCloneContext.cInstance.begin();
        try
        {
            SQLField fld = (SQLField) super.clone();
            fld.table = XCloneContext.cInstance.getCloned(table, false);
            // The original's fetcher and listener capture the original instance, so the copy gets
            // no fetcher and gets a new listener that clears its own cache; the cached flag and
            // values are still copied by the shallow clone.
            fld.fetcher = null;
            fld.listener = fld.createListener();
            // Either the cloned table or its source may be null, in which case no listener is
            // registered.
            if ((fld.table != null) && (fld.table.getSource() != null))
            {
                fld.table.getSource().addListener(WeakReferenceListener.create(fld.listener));
            }
            return fld;
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            XCloneContext.cInstance.end();
        }
    }

    public SQLField copyIn(SQLAggregationTable table)
    {
        SQLField copy = clone();
        copy.table = table;
        if (table instanceof SQLAggregationJoinTable)
        {
            // A field placed in a join table never reports being a primary key, which also keeps
            // PrimaryKeySQLLabelQuantizer out of its quantizer list.
            copy.isPrimaryKey = false;
        }
        return copy;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getLabel()
    {
        return SQLUtilities.unsqlify(getName());
    }

    @Override
    public String getQualifiedLabel()
    {
        // For join tables the prefix names the linking column: the parent column when the child is
        // primary, the child column when the parent is primary, and otherwise the table's label,
        // followed by a dot and this field's label.
        if (table instanceof XSQLAggregationJoinTable)
        {
            XSQLAggregationJoinTable jt = (XSQLAggregationJoinTable) table;
            String tableName = table.getLabel();
            if (jt.getRelationship() == XSQLAggregationJoinTable.Relationship.ChildIsPrimary)
            {
                tableName = SQLUtilities.unsqlify(jt.getParentColumn());
            }
            else if (jt.getRelationship() == XSQLAggregationJoinTable.Relationship.ParentIsPrimary)
            {
                tableName = SQLUtilities.unsqlify(jt.getChildColumn());
            }
            return new StringBuilder(tableName).append('.').append(getLabel()).toString();
        }
        else
        {
            return getLabel();
        }
    }

    /**
     * Get the SQL syntax for this field.
     */
    public String getSQL(String alias)
    {
        Database db = getSource().getDatabaseSchema().getDatabase();
        // With alias t the result is t. followed by the database-quoted name; with a null alias it
        // is only the quoted name.
        return alias != null ? (alias + "." + db.getQuotedIdentifier(getName())) : db.getQuotedIdentifier(getName());
    }

    @Override
    public SQLAggregatedDataSource getSource()
    {
        return table.getSource();
    }

    @Override
    public SQLAggregationTable getTable()
    {
        return table;
    }

    @Override
    public QuantizedValues getUniqueValues(IQuantizer quantizer, XQualifierTerm qualifier, int limit)
    {
        return getSource().getUniqueValues(this, quantizer, qualifier, limit);
    }

    /**
     * Read once when the class loads; if the system property is set to false, getEnumerableValues
     * always answers null.
     */
    private static final boolean cUseEnumerableValues = AccessController
            .doPrivileged(Priv.getBooleanSystemProperty("sytalin.datanav.useEnumerableValues", true)); //$NON-NLS-1$

    /**
     * Set by a completed fetch, including one that failed, and cleared by the source listener;
     * cachedValues is only meaningful while this is true.
     */
    private transient boolean cached = false;

    private transient List<?> cachedValues = null;

    /**
     * Created on first need and reused afterwards; clone resets it to null.
     */
    private transient AsynchronousValueFetcher fetcher;

    @Override
    public synchronized void getEnumerableValues(final IAggregationField.ValuesCallback callback)
    {
        // When values are cached, including a null left by a failed fetch, they are returned
        // directly; otherwise the shared fetcher is asked, and it stores its result in the cache
        // before returning it.
        if (cUseEnumerableValues)
        {
            if (!cached)
            {
                if (fetcher == null)
                {
                    fetcher = new AsynchronousValueFetcher(new AsynchronousValueFetcher.IValuesFetcher()
                    {
                        @Override
                        public List<?> getValues()
                        {
                            List<?> uniqueValues;
                            try
                            {
                                // The limit from preferences caps how many distinct values are
                                // fetched.
                                int limit = XDataNavPreferences.getPreferences().getEnumeratedValuesLimit();
                                uniqueValues = getSource()
                                        .getUniqueValues(SQLField.this, new SQLIdentityQuantizer(), null, limit).getValues();
                            }
                            catch (AggregatorOperationFailedException aofe)
                            {
                                // A failed query is cached as null, so it is not retried until the
                                // source changes or refreshes.
                                uniqueValues = null;
                            }
                            cachedValues = uniqueValues;
                            cached = true;
                            return uniqueValues;
                        }
                    });
                }
                fetcher.getValues(callback);
            }
            else
            {
                callback.callBack(cachedValues);
            }
        }
        else
        {
            callback.callBack(null);
        }
    }

    /**
     * True if we don't have a cached list of values
     */
    public boolean needsRefresh()
    {
        return !cached;
    }

    @Override
    public boolean isPrimaryKey()
    {
        return isPrimaryKey;
    }

    @Override
    public ISummarizer createIdentitySummarizer()
    {
        return new SQLSummarizer.Identity();
    }

    // JXS

    private static final XMLTag sNameTag = new XMLStringTag("name"); //$NON-NLS-1$
    /**
     * The owning table is stored through a global object tag tied to
     * SQLAggregationTable.cRegistry.
     */
    private static final XMLTag sTableTag = XMLObjectTag.createGlobalObjectTag("owner", SQLAggregationTable.cRegistry); //$NON-NLS-1$
    private static final XMLTag sPrimaryKeyTag = XMLTagFactory.createBooleanTag("primaryKey", false); //$NON-NLS-1$

    @Override
    public List<XMLTag> getXMLTags()
    {
        List<XMLTag> tags = new ArrayList<XMLTag>();
        tags.add(sNameTag);
        tags.add(sTableTag);
        tags.add(sPrimaryKeyTag);
        return tags;
    }

    @Override
    public Object getXMLTagValue(XMLTag tag)
    {
        // Tags are compared by identity, so only these static instances match; any other tag
        // throws InvalidTagException.
        if (tag == sNameTag)
        {
            return name;
        }
        else if (tag == sTableTag)
        {
            return table;
        }
        else if (tag == sPrimaryKeyTag)
        {
            return isPrimaryKey;
        }
        else
        {
            throw new InvalidTagException(this, tag);
        }
    }

    @Override
    public void setXMLTagValue(XMLTag tag, Object value)
    {
        if (tag == sNameTag)
        {
            name = (String) value;
        }
        else if (tag == sTableTag)
        {
            table = (SQLAggregationTable) value;
            // Restoring the table also registers the listener, because the serialization
            // constructor registers none; a null table value throws NullPointerException here.
            if (table.getSource() != null)
            {
                table.getSource().addListener(WeakReferenceListener.create(listener));
            }
        }
        else if (tag == sPrimaryKeyTag)
        {
            isPrimaryKey = (Boolean) value;
        }
        else
        {
            throw new InvalidTagException(this, tag);
        }
    }

    @Override
    public int hashCode()
    {
        // Only name and table contribute, matching equals; isPrimaryKey is left out.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((table == null) ? 0 : table.hashCode());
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
        // The exact class comparison keeps fields of different subclasses unequal, even when they
        // share a name and table.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        SQLField other = (SQLField) obj;
        if (name == null)
        {
            if (other.name != null)
            {
                return false;
            }
        }
        else if (!name.equals(other.name))
        {
            return false;
        }
        if (table == null)
        {
            if (other.table != null)
            {
                return false;
            }
        }
        else if (!table.equals(other.table))
        {
            return false;
        }
        return true;
    }
}
