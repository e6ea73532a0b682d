/*
 * Base class for qualifier tree nodes, giving leaf-style defaults that branch subclasses such as
 * the logical term override. Containment is equality, equivalence is a class match, cleanup
 * returns the node unchanged, and removal is expressed as replace with null.
 */
package com.sytalin.aggregation.core.internal.qualifier;

import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.subx.general.core.api.xml.AbstractXMLable;

public abstract class QualifierTerm extends AbstractXMLable implements XQualifierTerm
{
    @Override
    public QualifierTerm clone ()
    {
        try
        {
            return (QualifierTerm) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Wraps the checked exception so callers of clone need not handle it.
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean containsTerm (XQualifierTerm term)
    {
        return this.equals(term);
    }

    @Override
    public boolean isEquivalentTree (XQualifierTerm term)
    {
        if (this == term)
        {
            return true;
        }
        // Here equivalence only requires the same concrete class; subclasses call this first and
        // then compare their own state.
        return term != null && this.getClass() == term.getClass();
    }

    @Override
    public QualifierTerm removeTerm (XQualifierTerm term)
    {
        // Removal is replacement with null; branch nodes drop children that come back null.
        return replace(term, null);
    }

    @Override
    public abstract QualifierTerm replace (XQualifierTerm term, XQualifierTerm replacement);

    @Override
    public QualifierTerm cleanup ()
    {
        return this;
    }
}
