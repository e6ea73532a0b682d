/*
 * Groups child qualifier terms under one logical operator, AND unless set otherwise, to form a
 * branch node of a qualifier tree. The children sit in a mutable list. The tree operations
 * replace, cleanup, containsTerm and isEquivalentTree walk into each child, and replace and
 * cleanup rewrite that list in place, dropping any child that returns null. The left and right
 * accessors present the list as a binary pair. XML reading and writing goes through the operator
 * and terms tags, and a deprecated type tag is still accepted and mapped onto the operator.
 */
package com.sytalin.aggregation.core.internal.qualifier;

import com.sytalin.aggregation.core.api.qualifier.XLogicalQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.XCloneContext;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.core.iapi.xml.XMLEnumTag;
import com.subx.general.core.iapi.xml.XMLObjectArrayTag;
import com.subx.general.data.core.api.qualifier.IQualifierTerm;
import com.subx.general.data.core.api.qualifier.LogicalOperator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

public class LogicalQualifierTerm extends QualifierTerm implements XLogicalQualifierTerm
{
    LogicalOperator logicalOperator = LogicalOperator.AND;
    /**
     * Child nodes in evaluation order. addTerm casts each incoming term to QualifierTerm, so a
     * term of another XQualifierTerm class fails with a ClassCastException, and setXMLTagValue
     * swaps the whole list.
     */
    List<QualifierTerm> terms = new ArrayList<>();

    @Override
    public List<XQualifierTerm> getTerms ()
    {
        // Read-only view over the live list, so the caller sees later additions and removals but
        // cannot make them through this view.
        return Collections.unmodifiableList(terms);
    }

    @Override
    public LogicalOperator getOperator ()
    {
        return logicalOperator;
    }

    @Override
    public void setOperator (LogicalOperator op)
    {
        logicalOperator = op;
    }

    @Override
    public XQualifierTerm getRightHandTerm ()
    {
        if (terms.size() == 2)
        {
            return terms.get(1);
        }
        // With three or more children, the right side is a new node with the same operator holding
        // the tail: children [a, b, c] under OR give OR(b, c). The children themselves are the
        // same objects, not copies.
        if (terms.size() > 2)
        {
            LogicalQualifierTerm term = new LogicalQualifierTerm();
            term.setOperator(getOperator());
            for (int ct = 1; ct < terms.size(); ct++)
            {
                term.addTerm(terms.get(ct));
            }
            return term;
        }
        // With fewer than two children there is no right side; a single child is reachable only
        // through getLeftHandTerm.
        return null;
    }

    @Override
    public XQualifierTerm getLeftHandTerm ()
    {
        return terms.size() > 0 ? terms.get(0) : null;
    }

    @Override
    public boolean isValid ()
    {
        // Valid needs at least two children, a non-null operator and every child valid, so a node
        // left with one child after removals is invalid until cleanup collapses it.
        return terms.size() > 1 && logicalOperator != null && terms.stream().allMatch(IQualifierTerm::isValid);
    }

    @Override
    public void addTerm (XQualifierTerm term, int index)
    {
        // The index must lie between 0 and the current size inclusive, or ArrayList.add throws
        // IndexOutOfBoundsException.
        terms.add(index, (QualifierTerm) term);
    }

    @Override
    public void addTerm (XQualifierTerm term)
    {
        addTerm(term, terms.size());
    }

    @Override
    public LogicalQualifierTerm clone ()
    {
        // Cloning runs between begin and end on the shared clone context, and end sits in finally
        // so it runs even when cloning a child throws.
        XCloneContext.cInstance.begin();
        try
        {
            LogicalQualifierTerm term = (LogicalQualifierTerm) XCloneContext.cInstance.clone(this, (LogicalQualifierTerm) super.clone());
            // A fresh list is built and filled with cloned children, so the copy does not share
            // this node's list or its children.
            term.terms = new ArrayList<>(terms.size());
            for (var child : terms)
            {
                term.terms.add((QualifierTerm) XCloneContext.cInstance.clone(child));
            }
            return term;
        }
        finally
        {
            XCloneContext.cInstance.end();
        }
    }

    @Override
    public String getShortString ()
    {
        // The short form is just the operator name, for example AND or OR.
        return logicalOperator.name();
    }

    //region XMLable

    private static final XMLTag sTypeTag = new XMLEnumTag("type", Type.class).deprecate();
    private static final XMLTag sOperatorTag = new XMLEnumTag("logical-operator", LogicalOperator.class);
    private static final XMLTag sTermsTag = XMLObjectArrayTag.createRegisteredObjectArrayTag("terms", cRegistry, "term", true);

    @Override
    public List<XMLTag> getXMLTags ()
    {
        List<XMLTag> tags = super.getXMLTags();
        tags.add(sTypeTag);
        tags.add(sOperatorTag);
        tags.add(sTermsTag);
        return tags;
    }

    @Override
    public Object getXMLTagValue (XMLTag tag)
    {
        if (tag == sOperatorTag)
        {
            return logicalOperator;
        }
        else if (tag == sTermsTag)
        {
            return terms;
        }
        else
        {
            return super.getXMLTagValue(tag);
        }
    }

    @Override
    public void setXMLTagValue (XMLTag tag, Object value)
    {
        if (tag == sTypeTag)
        {
            // Legacy mapping: Type.Or becomes OR, and any other value, including null, becomes
            // AND.
            logicalOperator = (value == Type.Or) ? LogicalOperator.OR : LogicalOperator.AND;
        }
        else if (tag == sOperatorTag)
        {
            logicalOperator = (LogicalOperator) value;
        }
        else if (tag == sTermsTag)
        {
            // The deserialized list replaces the current one wholesale through an unchecked cast.
            terms = ObjectUtilities.cast(value);
        }
        else
        {
            super.setXMLTagValue(tag, value);
        }
    }

    //endregion XMLable

    //region QualifierTerm

    @Override
    public boolean isEquivalentTree (XQualifierTerm term)
    {
        if (!super.isEquivalentTree(term))
        {
            return false;
        }

        // The cast holds because the superclass check has already confirmed both terms are the
        // same class.
        LogicalQualifierTerm other = (LogicalQualifierTerm) term;
        if (!Objects.equals(logicalOperator, other.logicalOperator)
         || terms.size() != other.terms.size())
        {
            return false;
        }

        // Children are compared position by position, so the same children in a different order
        // are not equivalent.
        for (int i = 0; i < terms.size(); i++)
        {
            if (!terms.get(i).isEquivalentTree(other.terms.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public QualifierTerm replace (XQualifierTerm term, XQualifierTerm replacement)
    {
        // When this node itself matches, the replacement is returned as is; a null replacement
        // lets the parent drop this whole node.
        if (this.equals(term))
        {
            return (QualifierTerm) replacement;
        }
        else
        {
            // Each child is rewritten in place through the iterator, so set and remove act on the
            // element just returned by next.
            for (ListIterator<QualifierTerm> iterator = terms.listIterator(); iterator.hasNext();)
            {
                QualifierTerm newChild = iterator.next().replace(term, replacement);
                if (newChild != null)
                {
                    iterator.set(newChild);
                }
                else
                {
                    // A child whose replace returns null is removed: removeTerm(b) on [a, b, c]
                    // leaves [a, c]. This can leave a single child, which cleanup later collapses.
                    iterator.remove();
                }
            }
            return this;
        }
    }

    @Override
    public boolean containsTerm (XQualifierTerm term)
    {
        if (super.containsTerm(term))
        {
            return true;
        }
        for (QualifierTerm child : terms)
        {
            if (child.containsTerm(term))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public QualifierTerm cleanup ()
    {
        // Children are cleaned first, bottom-up, and those that clean to null are removed before
        // this node decides what to return.
        for (ListIterator<QualifierTerm> iterator = terms.listIterator(); iterator.hasNext();)
        {
            QualifierTerm newChild = iterator.next().cleanup();
            if (newChild != null)
            {
                iterator.set(newChild);
            }
            else
            {
                iterator.remove();
            }
        }
        // A node reduced to one child returns that child in its place: [a, b] where b cleans to
        // null yields a. An empty node still returns itself through super.cleanup.
        return terms.size() == 1 ? terms.get(0) : super.cleanup();
    }

    //endregion QualifierTerm

}
