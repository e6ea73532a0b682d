/*
 * Declares a qualifier term that compares an aggregation field, optionally grouped by a quantizer,
 * with argument expressions through a Comparator. Arguments are edited by index, and cFactory,
 * backed by ComparatorQualifierTerm.Factory, builds terms empty, from a field, or from a field and
 * a quantizer.
 */
package com.sytalin.aggregation.core.api.qualifier;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.internal.qualifier.ComparatorQualifierTerm;
import com.subx.general.core.api.factory.IFactory;

import java.util.List;

public interface XComparatorQualifierTerm extends XQualifierTerm {
  public interface Factory extends IFactory<XComparatorQualifierTerm> {
    public XComparatorQualifierTerm create();

    public XComparatorQualifierTerm create(IAggregationField field);

    public XComparatorQualifierTerm create(IAggregationField field,
        IQuantizer quantizer);
  }

  public static final Factory cFactory = new ComparatorQualifierTerm.Factory();

  // ----- XComparatorQualifierTerm methods -----

  public XExpression.Field getLHSExpression();

  public IAggregationField getField();

  public Comparator getComparator();

  /**
   * Comparator.getArgCount gives the operand count each comparator takes: 1 for IsNull, 3 for
   * Between, -1 for In and NotIn.
   */
  public void setComparator(Comparator comparator);

  public List<XExpression> getArguments();

  public void setArgument(int index, XExpression argument);

  public void addArgument(int index, XExpression argument);

  public void removeArgument(int index);

  public XExpression getDefaultArgument();
}
