/*
 * Leaf qualifier term that holds a condition as raw SQL text. Its factory builds one either from a
 * SQL string or by rendering an existing qualifier tree with XSQLQualifierTerm.getSQL against a
 * data source. It has no children, so replace only matches the term itself. Equivalence compares
 * the SQL text, and the text is stored and read through a single string XML tag.
 */
package com.sytalin.aggregation.core.internal.qualifier;

import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XSQLQualifierTerm;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.subx.general.core.iapi.factory.GenericFactory;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class SQLQualifierTerm extends QualifierTerm implements XSQLQualifierTerm
{
    public static class FactoryImpl extends GenericFactory<XSQLQualifierTerm> implements XSQLQualifierTerm.Factory
    {
        public FactoryImpl ()
        {
            super(SQLQualifierTerm.class);
        }

        @Override
        public XSQLQualifierTerm create(String sql)
        {
            return new SQLQualifierTerm(sql);
        }

        @Override
        public XSQLQualifierTerm create (XQualifierTerm qualifier, XSQLAggregatedDataSource dataSource)
        {
            // The tree is rendered to text once, here; later changes to the source qualifier do
            // not reach the new term.
            String whereClause = XSQLQualifierTerm.getSQL(qualifier, dataSource);
            return new SQLQualifierTerm(whereClause);
        }
    }

    /**
     * Leaves sql null, so isValid stays false until a value is set, for example from the sql XML
     * tag.
     */
    public SQLQualifierTerm ()
    {
        super();
    }

    public SQLQualifierTerm (String sql)
    {
        this.sql = sql;
    }

    private String sql;

    @Override
    public String getShortString()
    {
        return getSQL();
    }

    @Override
    public List<? extends XQualifierTerm> getTerms()
    {
        // A leaf has no child terms, so this list is always empty.
        return Collections.emptyList();
    }

    @Override
    public boolean isValid()
    {
        return sql != null;
    }

    @Override
    public String getSQL()
    {
        return sql;
    }

    @Override
    public QualifierTerm replace (XQualifierTerm term, XQualifierTerm replacement)
    {
        // Matches only by equals on this term; a null replacement removes it from its parent.
        return this.equals(term) ? (QualifierTerm) replacement : this;
    }

    @Override
    public boolean isEquivalentTree (XQualifierTerm term)
    {
        // The cast holds because the superclass check has confirmed the same class; two terms with
        // null SQL count as equivalent.
        return super.isEquivalentTree(term)
                && Objects.equals(sql, ((SQLQualifierTerm) term).getSQL());
    }


    //region XMLable

    private final static XMLTag cSQLTag = XMLTagFactory.createStringTag("sql");

    @Override
    public List<XMLTag> getXMLTags ()
    {
        List<XMLTag> tags = super.getXMLTags();
        tags.add(cSQLTag);
        return tags;
    }

    @Override
    public Object getXMLTagValue (XMLTag tag) throws InvalidTagException
    {
        if (tag == cSQLTag)
        {
            return this.sql;
        }
        else
        {
            return super.getXMLTagValue(tag);
        }
    }

    @Override
    public void setXMLTagValue (XMLTag tag, Object value) throws InvalidTagException
    {
        if (tag == cSQLTag)
        {
            // The value is cast to String, so a value of any other type fails with a
            // ClassCastException.
            this.sql = (String) value;
        }
        else
        {
            super.setXMLTagValue(tag, value);
        }
    }

    //endregion
}
