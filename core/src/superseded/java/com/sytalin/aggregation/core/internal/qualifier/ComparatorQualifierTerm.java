/*
 * Represents one comparison in a qualifier tree: a comparator applied to an ordered argument list
 * whose first entry is the expression for the compared field. setComparator keeps the list length
 * in step with the comparator and pads it with default values chosen by the field's type, so the
 * field must be known before a comparator needing operands is set. setArgument checks types
 * against the comparator, while the XML setters and addArgument/removeArgument change state with
 * no such checks. As a leaf, the term has no children for replace to search.
 */
package com.sytalin.aggregation.core.internal.qualifier;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.qualifier.Comparator;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XExpression;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.factory.GenericFactory;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.core.iapi.xml.XMLEnumTag;
import com.subx.general.core.iapi.xml.XMLObjectArrayTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;

import java.util.ArrayList;
import java.util.List;

public class ComparatorQualifierTerm extends QualifierTerm implements XComparatorQualifierTerm
{
	public static class Factory extends GenericFactory<XComparatorQualifierTerm> implements XComparatorQualifierTerm.Factory
	{
		public Factory()
		{
			super(ComparatorQualifierTerm.class);
		}

		/*
		 * (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm.Factory#create(com.sytalin.aggregation.core.api.IAggregationField)
		 */
		@Override
		public XComparatorQualifierTerm create(IAggregationField field)
		{
			return new ComparatorQualifierTerm(field);
		}

		/*
		 * (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm.Factory#create(com.sytalin.aggregation.core.api.IAggregationField, com.sytalin.aggregation.core.api.IQuantizer)
		 */
		@Override
		public XComparatorQualifierTerm create(IAggregationField field, IQuantizer quantizer)
		{
			return new ComparatorQualifierTerm(field, quantizer);
		}
	}

	/**
	 * Compared field; replaced along with argument 0 by setArgument, and read by
	 * getDefaultArgument to pick the type of default operands.
	 */
	IAggregationField field;

	Comparator comparator;
	/**
	 * Index 0 holds the left-hand field expression and later entries hold the comparator's
	 * operands.
	 */
	List<XExpression> args = CollectionUtilities.createArrayList();

	public ComparatorQualifierTerm()
	{
		this(null);
	}

	public ComparatorQualifierTerm(IAggregationField field)
	{
		this.field = field;
		this.args.add(XExpression.Field.cFactory.create(field));
		setComparator(Comparator.IsNotNull);
	}

	public ComparatorQualifierTerm(IAggregationField field, IQuantizer quantizer)
	{
		this.field = field;
		// With a null field nothing is added and the list starts empty, whereas the
		// single-argument constructor adds a field expression even for null.
		if(field != null)
			this.args.add(XExpression.GroupedField.cFactory.create(field, quantizer));
		setComparator(Comparator.IsNotNull);
	}

	public XExpression.Field getLHSExpression()
	{
		// The cast fails if argument 0 is not a field expression; a grouped field expression
		// passes because Expression.GroupedField extends Expression.Field.
		return (XExpression.Field) this.args.get(0);
	}

	/*
	 * (non-Javadoc)
	 * @see com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm#getField()
	 */
	public IAggregationField getField()
	{
		return this.field;
	}

	public List<XExpression> getArguments()
	{
		return CollectionUtilities.unmodifiableList(this.args);
	}

	public Comparator getComparator()
	{
		return this.comparator;
	}

	public void setArgument(int arg, XExpression expression)
	{
		// Replacing argument 0 also replaces the stored field, so later default operands follow
		// the new field's type.
		if(arg == 0)
		{
			if(!(expression instanceof XExpression.Field))
				throw new RuntimeException("Cannot set first argument");
			this.field = ((XExpression.Field) expression).getField();
		}
		// A comparator with a null argument type accepts any expression type; otherwise the types
		// must match exactly. The index must already exist, since List.set does not grow the list.
		if(expression.getType() != (getComparator().getArgType() == null ? expression.getType() : getComparator().getArgType()))
			throw new IllegalArgumentException("Type mismatch: " + expression.getType() + " != " + getField().getType());
		this.args.set(arg, expression);
	}

	public void setComparator(Comparator comparator)
	{
		this.comparator = comparator;
		// A fixed count trims or pads the list to that length; for example, a count of 2 turns a
		// lone field argument into the field plus one default value. A count of -1 means a
		// variable count: only a lone argument is topped up to two, and longer lists are kept as
		// they are.
		if(this.comparator.getArgCount() != -1)
		{
			while(this.args.size() > this.comparator.getArgCount())
				this.args.remove(this.args.size() - 1);
			while(this.args.size() < this.comparator.getArgCount())
				this.args.add(getDefaultArgument());
		}
		else if(this.args.size() == 1)
			this.args.add(getDefaultArgument());

	}

	public XExpression getDefaultArgument()
	{
		// Needs a non-null field, since the default is picked from the field's data type.
		return XExpression.Default.getDefaultValue(getField().getType());
	}

	public ComparatorQualifierTerm clone()
	{
		ComparatorQualifierTerm ret = (ComparatorQualifierTerm) super.clone();
		// Copies the list so that argument edits on the clone leave the original alone; the
		// expression objects themselves are shared.
		ret.args = new ArrayList<XExpression>(this.args);
		return ret;
	}

	public String getShortString()
	{
		// A negated term is rendered with the comparator's negation, which is given the arguments
		// as an array.
		return ((getIsNot()) ? this.comparator.negate() : this.comparator).getComparatorString(this.args.toArray());
	}

	private static final XMLTag sFieldTag = XMLObjectTag.createGlobalObjectTag("field", IAggregationField.cRegistry);
	private static final XMLTag sComparatorTag = new XMLEnumTag("comparator", Comparator.class);
	private static final XMLTag sArgsTag = XMLObjectArrayTag.createRegisteredObjectArrayTag("args", XExpression.cRegistry, "arg", true);

	@Override
	public List<XMLTag> getXMLTags()
	{
		List<XMLTag> ret = super.getXMLTags();
		ret.add(ComparatorQualifierTerm.sFieldTag);
		ret.add(ComparatorQualifierTerm.sComparatorTag);
		ret.add(ComparatorQualifierTerm.sArgsTag);
		return ret;
	}

	@Override
	public Object getXMLTagValue(XMLTag tag)
	{
		if(tag == ComparatorQualifierTerm.sFieldTag)
			return this.field;
		if(tag == ComparatorQualifierTerm.sComparatorTag)
			return this.comparator;
		if(tag == ComparatorQualifierTerm.sArgsTag)
			return this.args;
		return super.getXMLTagValue(tag);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setXMLTagValue(XMLTag tag, Object value)
	{
		// Values are stored as given, without the resizing done by setComparator or the type check
		// done by setArgument.
		if(tag == ComparatorQualifierTerm.sFieldTag)
			this.field = (IAggregationField) value;
		else if(tag == ComparatorQualifierTerm.sComparatorTag)
			this.comparator = (Comparator) value;
		else if(tag == ComparatorQualifierTerm.sArgsTag)
			this.args = (List<XExpression>) value;
		else
			super.setXMLTagValue(tag, value);
	}

	@Override
	public boolean isEquivalentTree(XQualifierTerm term)
	{
		if(!super.isEquivalentTree(term))
			return false;
		ComparatorQualifierTerm cterm = (ComparatorQualifierTerm) term;
		return ObjectUtilities.equals(this.args, cterm.args)
				&& ObjectUtilities.equals(this.comparator, cterm.comparator)
				&& ObjectUtilities.equals(this.field, cterm.field);
	}

	@Override
	public QualifierTerm replace(XQualifierTerm term, XQualifierTerm replacement)
	{
		// A comparison has no children, so only this term itself can be replaced; a null
		// replacement is returned as is.
		if(equals(term))
			return (QualifierTerm) replacement;
		return this;
	}

	public void addArgument(int index, XExpression expression)
	{
		this.args.add(index, expression);
	}

	public void removeArgument(int index)
	{
		this.args.remove(index);
	}
}
