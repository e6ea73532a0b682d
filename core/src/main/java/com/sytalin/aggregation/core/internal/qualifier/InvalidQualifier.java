/*
 * Holds a qualifier whose logic could not be turned into a valid term tree. It keeps the raw logic
 * text, the comparator terms found and a reason string. It always reports itself invalid, has no
 * short string, and refuses replace and removeTerm with UnsupportedOperationException. It supports
 * deep cloning, tree equivalence and XML persistence of its three fields, and hands unknown tags
 * to the superclass.
 */
package com.sytalin.aggregation.core.internal.qualifier;

import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.subx.general.core.iapi.XCloneContext;
import com.subx.general.data.core.api.qualifier.ILogicErrorTerm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InvalidQualifier extends QualifierTerm implements ILogicErrorTerm
{
    private String logicString;
    /**
     * Starts as an empty mutable list, so a default-constructed instance has no terms until the
     * XML "terms" tag or the constructor sets them.
     */
    private List<XComparatorQualifierTerm> terms = new ArrayList<XComparatorQualifierTerm>();
    private String reason;
    
    public InvalidQualifier()
    {
        super();
    }

    public InvalidQualifier(String logicString, List<XComparatorQualifierTerm> terms, String reason)
    {
        super();
        this.logicString = logicString;
        // The caller's list is stored as given, not copied.
        this.terms = terms;
        this.reason = reason;
    }

    @Override
    public String getShortString()
    {
        // Returns null rather than an empty string.
        return null;
    }

    public String getLogic()
    {
        return logicString;
    }

    @Override
    public List<? extends XQualifierTerm> getTerms()
    {
        return terms;
    }

    @Override
    public boolean isValid()
    {
        // Always false, so an invalid qualifier never passes validation.
        return false;
    }

    public String getReason()
    {
        return reason;
    }

    @Override
    public QualifierTerm replace(XQualifierTerm removeTerm, XQualifierTerm addTerm)
    {
        throw new UnsupportedOperationException("Cannot replace terms in an invalid qualifier");
    }
    
    @Override
    public QualifierTerm clone()
    {
        XCloneContext.cInstance.begin();
        try 
        {
            // The copy is first registered in the clone context together with this instance. Each
            // child is then cloned within that same context into a new list, so the copy shares
            // neither the list nor its elements.
            final InvalidQualifier term = (InvalidQualifier) XCloneContext.cInstance.clone(this, (InvalidQualifier) super.clone());
            term.terms = new ArrayList<XComparatorQualifierTerm>(terms.size());
            
            for (XComparatorQualifierTerm child : terms)
            {
                term.terms.add((XComparatorQualifierTerm) XCloneContext.cInstance.clone(child));
            }
            
            return term;
        }
        finally
        {
            XCloneContext.cInstance.end();
        }
    }

    @Override
    public boolean containsTerm(XQualifierTerm term)
    {
        // Checks only the direct children, using the list's equals-based contains.
        return terms.contains(term);
    }

    @Override
    public boolean isEquivalentTree(XQualifierTerm term)
    {
        if (term instanceof InvalidQualifier)
        {
            InvalidQualifier invalidQualifier = (InvalidQualifier)term;
            
            // Two invalid qualifiers are equivalent when their logic text matches and their terms
            // match one by one in the same order; the reason is not compared. For example, [a, b]
            // and [b, a] are not equivalent.
            if (   logicString.equals(invalidQualifier.getLogic()) 
                && terms.size() == invalidQualifier.terms.size())
            {
                for (int ct = 0; ct < terms.size(); ++ct)
                {
                    if (!terms.get(ct).isEquivalentTree(invalidQualifier.terms.get(ct)))
                    {
                        return false;
                    }
                }
                
                return true;
            }
        }
        
        return false;
    }

    @Override
    public QualifierTerm removeTerm(XQualifierTerm term)
    {
        throw new UnsupportedOperationException("Cannot remove terms from an invalid qualifier");
    }

    private static final XMLTag sLogicTag = XMLTagFactory.createStringTag("logic");
    /**
     * Each list element is written and read as an object from the qualifier term registry, and the
     * list is rebuilt as an ArrayList.
     */
    private static final XMLTag sTermsTag = XMLTagFactory.createListTag("terms", XMLTagFactory.createObjectTag("term", XQualifierTerm.cRegistry, true), ArrayList.class);
    private static final XMLTag sReasonTag = XMLTagFactory.createStringTag("reason");

    @Override
    public List<XMLTag> getXMLTags()
    {
        return Arrays.asList(sLogicTag, sTermsTag, sReasonTag);
    }

    @Override
    public Object getXMLTagValue(XMLTag tag) throws InvalidTagException
    {
        if (tag == sLogicTag)
        {
            return logicString;
        }
        else if (tag == sTermsTag)
        {
            return terms;
        }
        else if (tag == sReasonTag)
        {
            return reason;
        }
        else
        {
            // Tags not owned by this class go to the superclass, which may handle them or throw.
            return super.getXMLTagValue(tag);
        }
    }

    @Override
    public void setXMLTagValue(XMLTag tag, Object value) throws InvalidTagException
    {
        if (tag == sLogicTag)
        {
            logicString = (String)value;
        }
        else if (tag == sTermsTag)
        {
            // The cast is unchecked; the loaded list is stored as it is, so its elements are not
            // checked to be comparator terms.
            terms = (List<XComparatorQualifierTerm>)value;
        }
        else if (tag == sReasonTag)
        {
            reason = (String)value;
        }
        else
        {
            super.setXMLTagValue(tag, value);
        }
    }
}
