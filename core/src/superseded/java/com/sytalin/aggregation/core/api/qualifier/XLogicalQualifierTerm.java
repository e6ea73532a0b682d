/*
 * Declares a qualifier term that joins a list of child terms with And or Or; cFactory uses
 * GenericFactory to instantiate LogicalQualifierTerm.
 */
package com.sytalin.aggregation.core.api.qualifier;

import com.sytalin.aggregation.core.internal.qualifier.LogicalQualifierTerm;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.iapi.factory.GenericFactory;

import java.util.List;

public interface XLogicalQualifierTerm extends XQualifierTerm {
  public enum Type {
    And, Or
  }

  public static final IFactory<XLogicalQualifierTerm> cFactory = GenericFactory
      .create(LogicalQualifierTerm.class);

  // ----- XLogicalQualifierTerm methods -----

  public Type getType();

  public void setType(Type type);

  public List<XQualifierTerm> getTerms();

  public void addTerm(XQualifierTerm term);

  public void addTerm(XQualifierTerm term, int groupStart);

  /**
   * The covariant return lets callers clone without casting back from XQualifierTerm.
   */
  @Override
  public XLogicalQualifierTerm clone();
}
