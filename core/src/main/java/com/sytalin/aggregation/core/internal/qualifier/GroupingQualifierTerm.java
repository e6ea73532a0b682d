/*
 * Groups a single child qualifier term, optionally negated, so that it shows and compares as a
 * parenthesised unit. The child is held in one field that construction, setGroupedTerm, replace
 * and XML loading can set. Validity, the short string and tree equivalence all go to the child,
 * and clone copies it within a shared clone context.
 */
package com.sytalin.aggregation.core.internal.qualifier;

import com.sytalin.aggregation.core.api.qualifier.XGroupingTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.subx.general.core.iapi.XCloneContext;
import com.subx.general.core.iapi.factory.GenericFactory;
import com.subx.general.core.iapi.xml.XMLBooleanTag;
import com.subx.general.data.core.api.qualifier.IQualifierTerm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GroupingQualifierTerm extends QualifierTerm implements XGroupingTerm
{
    /**
     * Negation flag; the constructor that takes a term leaves it false.
     */
    protected boolean not;
    protected XQualifierTerm term;
    
    public static class FactoryImpl extends GenericFactory<XGroupingTerm> implements XGroupingTerm.Factory
    {
        public FactoryImpl()
        {
            super(GroupingQualifierTerm.class);
        }
        
        @Override
        public XGroupingTerm create(boolean not)
        {
            return new GroupingQualifierTerm(not);
        }       
    }

    public GroupingQualifierTerm()
    {
        this(false);
    }
    
    public GroupingQualifierTerm(boolean not)
    {
        super();
        this.not = not;
    }
    
    public GroupingQualifierTerm(XQualifierTerm term)
    {
        super();
        this.term = term;
    }

    @Override
    public String getShortString()
    {   
        if (term != null)
        {
            // For example, a child shown as "a = 1" gives "NOT (a = 1)" when negated and "(a = 1)"
            // otherwise.
            return (isNegated() ? "NOT (" : "(") + term.getShortString() + ")";
        }
        else
            return "";
    }

    @Override
    public boolean isValid()
    {
        // A group with no child is invalid, whatever the negation.
        return (term != null && term.isValid()) ? true : false;
    }

    @Override
    public List<? extends XQualifierTerm> getTerms()
    {
        // A new list is built on every call, with zero or one element, so changes made to it do
        // not affect this term.
        ArrayList<XQualifierTerm> terms = new ArrayList<XQualifierTerm>();
        
        if (term != null)
        {
            terms.add(term);
        }   
        
        return terms;
    }

    public void setGroupedTerm(IQualifierTerm term)
    {
        // The cast throws ClassCastException for an IQualifierTerm that is not an XQualifierTerm.
        this.term = (XQualifierTerm) term;
    }
  
    public XQualifierTerm getGroupedTerm()
    {
        return term;
    }

    @Override
    public boolean isNegated()
    {
        return not;
    }

    @Override
    public QualifierTerm replace(XQualifierTerm removeTerm, XQualifierTerm addTerm)
    {
        // Only the direct child is compared, by Objects.equals, and the search does not go deeper;
        // this is returned whether or not a replacement happened.
        if (Objects.equals(removeTerm, term))
        {
            term = addTerm;
            return this;
        }
        else
            return this;
    }

    @Override
    public boolean isEquivalentTree(XQualifierTerm otherTerm)
    {
        if (this == otherTerm)
            return true;
        
        // Terms of different classes or with different negation are never equivalent; otherwise
        // the children are compared recursively, and two empty groups count as equivalent.
        if (otherTerm == null || getClass() != otherTerm.getClass() || not != ((GroupingQualifierTerm) otherTerm).not)
            return false;
                    
        GroupingQualifierTerm other = (GroupingQualifierTerm) otherTerm;
        return getGroupedTerm() == null ? other.getGroupedTerm() == null : getGroupedTerm().isEquivalentTree(other.getGroupedTerm());
    }

    private static final XMLTag sNotTag = new XMLBooleanTag("not", false);

    private static final XMLTag sTermTag = XMLTagFactory.createObjectTag("groupedTerm", XQualifierTerm.cRegistry, true);

    public List<XMLTag> getXMLTags()
    {
        List<XMLTag> list = new ArrayList<XMLTag>();
        list.add(sNotTag);
        list.add(sTermTag);
        return list;
    }

    public Object getXMLTagValue(XMLTag tag)
    {
        if (tag == sNotTag)
        {
            return not;
        }
        if (tag == sTermTag)
        {
            return term;
        }
        // Unknown tags throw here instead of being handed to the superclass.
        throw new InvalidTagException(this, tag);
    }

    public void setXMLTagValue(XMLTag tag, Object value)
    {
        if (tag == sNotTag)
        {
            not = (Boolean) value;
        }
        else if (tag == sTermTag)
        {
            term = (XQualifierTerm) value;
        }
        else
        {
            throw new InvalidTagException(this, tag);
        }
    }
    
    @Override
    public GroupingQualifierTerm clone()
    {
        // begin and end bracket the whole copy, and end runs in finally so the context is closed
        // even if cloning the child throws.
        XCloneContext.cInstance.begin();
        try
        {
            GroupingQualifierTerm newTerm = (GroupingQualifierTerm) XCloneContext.cInstance.clone(this, (GroupingQualifierTerm) super.clone());
            // The child is cloned inside the same context as its parent instead of being shared
            // with the original.
            newTerm.term = (XQualifierTerm) XCloneContext.cInstance.clone(term);

            return newTerm;
        }
        finally
        {
            XCloneContext.cInstance.end();
        }
    }

}
