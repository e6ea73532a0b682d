/*
 * Declares a qualifier term that wraps a single other term, built by its Factory.
 */
package com.sytalin.aggregation.core.api.qualifier;

public interface XNotQualifierTerm extends XQualifierTerm {
  public static interface Factory {
    public XNotQualifierTerm create(XQualifierTerm term);
  }

  public XQualifierTerm getTerm();
}
