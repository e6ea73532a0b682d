/*
 * Models a logical node in a qualifier tree. It holds a combining type, which defaults to And, and
 * an ordered list of child terms. Cloning, equivalence checks, replacement, containment and
 * cleanup all recurse into the children. XML persistence uses two static tags that read and write
 * the fields directly. Children are stored as QualifierTerm, so every XQualifierTerm passed in
 * must be one or the cast fails.
 */
package com.sytalin.aggregation.core.internal.qualifier;

import com.sytalin.aggregation.core.api.qualifier.XLogicalQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.core.iapi.xml.XMLEnumTag;
import com.subx.general.core.iapi.xml.XMLObjectArrayTag;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class LogicalQualifierTerm extends QualifierTerm implements XLogicalQualifierTerm
{
	Type type = Type.And;
	List<QualifierTerm> terms = CollectionUtilities.createArrayList();

	public List<XQualifierTerm> getTerms()
	{
		return CollectionUtilities.unmodifiableList(this.terms);
	}

	/*
	 * (non-Javadoc)
	 * @see com.sytalin.aggregation.core.api.qualifier.XLogicalQualifierTerm#getType()
	 */
	public Type getType()
	{
		return this.type;
	}

	/*
	 * (non-Javadoc)
	 * @see com.sytalin.aggregation.core.api.qualifier.XLogicalQualifierTerm#setType(com.sytalin.aggregation.core.api.qualifier.XLogicalQualifierTerm.Type)
	 */
	public void setType(Type type)
	{
		this.type = type;
	}

	/*
	 * (non-Javadoc)
	 * @see com.sytalin.aggregation.core.api.qualifier.XLogicalQualifierTerm#addTerm(com.sytalin.aggregation.core.api.qualifier.XQualifierTerm, int)
	 */
	public void addTerm(XQualifierTerm term, int index)
	{
		// The index must be between 0 and size inclusive, or List.add throws
		// IndexOutOfBoundsException.
		this.terms.add(index, (QualifierTerm) term);
	}

	public void addTerm(XQualifierTerm term)
	{
		// Passing the current size appends the term at the end.
		addTerm(term, this.terms.size());
	}

	public LogicalQualifierTerm clone()
	{
		LogicalQualifierTerm ret = (LogicalQualifierTerm) super.clone();
		// A fresh list is built so the clone shares no child instances with the original, since
		// each child is cloned too.
		ret.terms = new ArrayList<QualifierTerm>(this.terms.size());
		for(QualifierTerm child : this.terms)
			ret.terms.add(child.clone());
		return ret;
	}

	@Override
	public String getShortString()
	{
		// Returns the enum constant name, for example "And".
		return this.type.name();
	}

	private static final XMLTag sTypeTag = new XMLEnumTag("type", Type.class);
	private static final XMLTag sTermsTag = XMLObjectArrayTag.createRegisteredObjectArrayTag("terms", XQualifierTerm.cRegistry, "term", false);

	@Override
	public List<XMLTag> getXMLTags()
	{
		// Base-class tags come first, then type and terms.
		List<XMLTag> ret = super.getXMLTags();
		ret.add(LogicalQualifierTerm.sTypeTag);
		ret.add(LogicalQualifierTerm.sTermsTag);
		return ret;
	}

	@Override
	public Object getXMLTagValue(XMLTag tag)
	{
		if(tag == LogicalQualifierTerm.sTypeTag)
			return this.type;
		if(tag == LogicalQualifierTerm.sTermsTag)
			return this.terms;
		return super.getXMLTagValue(tag);
	}

	@Override
	public void setXMLTagValue(XMLTag tag, Object value)
	{
		if(tag == LogicalQualifierTerm.sTypeTag)
			this.type = (Type) value;
		else if(tag == LogicalQualifierTerm.sTermsTag)
			this.terms = ObjectUtilities.cast(value);
		else
			super.setXMLTagValue(tag, value);
	}

	@Override
	public boolean isEquivalentTree(XQualifierTerm term)
	{
		if(!super.isEquivalentTree(term))
			return false;
		LogicalQualifierTerm cterm = (LogicalQualifierTerm) term;
		if(!ObjectUtilities.equals(this.type, cterm.type) || this.terms.size() != cterm.terms.size())
			return false;
		// Children are compared pairwise by position, so the same children in a different order
		// are not equivalent.
		for(int i = 0; i < this.terms.size(); i++)
			if(!this.terms.get(i).isEquivalentTree(cterm.terms.get(i)))
				return false;
		return true;
	}

	@Override
	public QualifierTerm replace(XQualifierTerm term, XQualifierTerm replacement)
	{
		// If this node is the target, the whole subtree is replaced. Otherwise each child is
		// replaced recursively in place.
		if(equals(term))
			return (QualifierTerm) replacement;
		ListIterator<QualifierTerm> iter = this.terms.listIterator();
		while(iter.hasNext())
		{
			QualifierTerm newChild = iter.next().replace(term, replacement);
			if(newChild != null)
				iter.set(newChild);
			else
				iter.remove();
		}
		return this;
	}

	@Override
	public boolean containsTerm(XQualifierTerm term)
	{
		// Checks the base class first, then searches each child depth-first.
		if(super.containsTerm(term))
			return true;
		for(QualifierTerm child : this.terms)
			if(child.containsTerm(term))
				return true;
		return false;
	}

	@Override
	public QualifierTerm cleanup()
	{
		ListIterator<QualifierTerm> iter = this.terms.listIterator();
		while(iter.hasNext())
		{
			// Children are cleaned up first, and any that return null are removed.
			QualifierTerm newChild = iter.next().cleanup();
			if(newChild != null)
				iter.set(newChild);
			else
				iter.remove();
		}
		// A single-child node that is not negated collapses to its child, so And(x) becomes x. A
		// negated node keeps its wrapper, which carries the negation.
		if(this.terms.size() == 1 && !this.not)
			return this.terms.get(0);
		return super.cleanup();
	}

}
