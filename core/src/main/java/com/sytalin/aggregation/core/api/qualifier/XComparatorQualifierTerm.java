package com.sytalin.aggregation.core.api.qualifier;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.internal.qualifier.ComparatorQualifierTerm;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.data.core.api.qualifier.IQualifierFieldComparatorTerm;

import java.util.List;

/**
 * Compares one field against argument expressions. The field supplies the left-hand side and the
 * arguments fill the comparator's remaining places.
 */
public interface XComparatorQualifierTerm extends XQualifierTerm, IQualifierFieldComparatorTerm<IAggregationField> {
	
	/**
	 * The create overloads differ only in what is preset: nothing, the field, or the field
	 * together with a quantizer.
	 */
	public interface Factory extends IFactory<XComparatorQualifierTerm> {

		/**
		 * Creates a default instance of a comparator term
		 * @return new instance
		 */
		public XComparatorQualifierTerm create();
		
		/**
		 * Creates an instance of a comparator term with a predefined field
		 * @param field field
		 * @return new instance
		 */
		public XComparatorQualifierTerm create(IAggregationField field);

		public XComparatorQualifierTerm create(IAggregationField field, IQuantizer quantizer);
		
	}

	/**
	 * Shared factory for comparator terms. QualifierTermFactory creates all of its comparator
	 * terms through it.
	 */
	public static final Factory cFactory = new ComparatorQualifierTerm.Factory();

	/**
	 * The left side of the comparisson.  By default, it is the field but only the column expression will be used
	 * @return the field as an expression
	 */
	public XQualifierExpression getLHS();

	/**
	 * The field behind the default left-hand side returned by getLHS.
	 */
	public IAggregationField getField();

	/**
	 * Access arguments to the qualifer field term
	 *
	 * @return arguments list
	 */
	public List<XQualifierExpression> getArguments();

	/**
	 * Sets an argument for the comparator term
	 *
	 * @param index	argument index
	 * @param expr	interpolation argument
	 */
	public void setArgument(int index, XQualifierExpression expr);

	/**
	 * Add an argument at the given index, shifting the following arguments to the right
	 *
	 * @param index the 0-relative index at which to insert the argument
	 * @param expr the argument to insert
	 */
	public void addArgument(int index, XQualifierExpression expr);

	/**
	 * Gets and argument value at the given index
	 *
	 * @param index	argument index
	 * @return argument expression
	 */
	public XQualifierExpression getArgument(int index);

	/**
	 * Removes the specified argument, reducing the number of arguments left
	 *
	 * @param index the index to remove
	 */
	public void removeArgument(int index);

	/**
	 * Completely replaces the right hand side (the arguments) of the comparison
	 * with the given amount.  The amount given must match the arity
	 * of this comparison comparator operator
	 *
	 * @param l the list of items
	 */
	public void replaceRHS(List<XQualifierExpression> l);

	/**
	 * Gets the default argument expression
	 *
	 * @return default expression
	 */
	public XQualifierExpression getDefaultArgument();
}
