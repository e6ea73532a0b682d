/*
 * Base type for qualifier terms, holding a single negation flag. It exposes the flag as a boolean
 * "not" XML tag. Equivalence checks require the same concrete class and the same flag. Removing a
 * term is expressed as a call to the subclass's replace with null. Tag reads and writes reject any
 * tag other than the shared "not" tag with InvalidTagException.
 */
package com.sytalin.aggregation.core.internal.qualifier;

import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.xml.XMLBooleanTag;

import java.util.List;

abstract public class QualifierTerm implements XQualifierTerm
{
	public boolean getIsNot()
	{
		return this.not;
	}

	public void setIsNot(boolean not)
	{
		this.not = not;
	}

	/**
	 * Object.clone gives a shallow copy, so subclass fields that are objects are shared with the
	 * copy. The checked CloneNotSupportedException is rethrown unchecked.
	 */
	public QualifierTerm clone()
	{
		try
		{
			return (QualifierTerm) super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	boolean not;

	/**
	 * One shared tag instance whose default is false; the accessors below match it by reference,
	 * not by name.
	 */
	private static final XMLTag sNotTag = new XMLBooleanTag("not", false);

	public List<XMLTag> getXMLTags()
	{
		List<XMLTag> tags = CollectionUtilities.createArrayList();

		tags.add(sNotTag);
		return tags;
	}

	public Object getXMLTagValue(XMLTag tag)
	{
		if (tag == sNotTag)
			return this.not;

		throw new InvalidTagException(this, tag);
	}

	public void setXMLTagValue(XMLTag tag, Object value)
	{
		if (tag == sNotTag)
		{
			// The value is unboxed from Boolean, so it must be a non-null Boolean.
			this.not = (Boolean)value;
			return;
		}

		throw new InvalidTagException(this, tag);
	}

	public boolean containsTerm(XQualifierTerm expression)
	{
		// At this level a term contains only a term equal to itself; composite subclasses can
		// widen this.
		return equals(expression);
	}

	public boolean isEquivalentTree(XQualifierTerm term)
	{
		if (this == term)
			return true;

		// Exact class match, so a subclass instance is never equivalent to an instance of another
		// subclass.
		if (term == null || getClass() != term.getClass())
			return false;

		QualifierTerm t2 = (QualifierTerm)term;
		if (not != t2.not)
			return false;
		return true;
	}

	public QualifierTerm removeTerm(XQualifierTerm expression)
	{
		// Removal is replacement with null; what null means is left to each subclass's replace.
		return replace(expression, null);
	}

	abstract public QualifierTerm replace(XQualifierTerm oldTerm, XQualifierTerm newTerm);

	public QualifierTerm cleanup()
	{
		return this;
	}
}
