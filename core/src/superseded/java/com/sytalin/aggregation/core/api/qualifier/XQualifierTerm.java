package com.sytalin.aggregation.core.api.qualifier;

import com.sytalin.aggregation.core.internal.qualifier.QualifierFactoryRegistry;
import com.subx.general.core.api.SubxPublicCloneable;
import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.api.xml.IXMLable;

/**
 * QualifierTerms represent a ValueQualifier or LogicalQualifier A
 * LogicalQualifier contains a collection of terms which can in turn be
 * ValueQualifiers or more LogicalQualifiers
 */
public interface XQualifierTerm extends SubxPublicCloneable, IXMLable {
  /**
   * Registry of the factories for qualifier term subtypes.
   */
  public static final IFactoryRegistry<XQualifierTerm> cRegistry = new QualifierFactoryRegistry();

  // ----- XQualifierTerm methods -----

  public boolean getIsNot();

  /**
   * Negates the whole term without changing its structure.
   */
  public void setIsNot(boolean isNot);

  public XQualifierTerm clone();

  public String getShortString();

  public boolean containsTerm(XQualifierTerm term);

  /**
   * Compares tree structure, unlike containsTerm, which looks for one term inside this tree.
   */
  public boolean isEquivalentTree(XQualifierTerm term);

  /**
   * Returns the resulting term; callers should use the returned value.
   */
  public XQualifierTerm removeTerm(XQualifierTerm term);

  /**
   * Returns the resulting term; callers should use the returned value.
   */
  public XQualifierTerm replace(XQualifierTerm oldTerm,
      XQualifierTerm newTerm);

  /**
   * Convert this qualifier to its equivalent smallest representation.
   * Does not do full expansion in all cases so this method may return a
   * qualifier that is not completely cleaned up.
   *
   * @return the cleaned-up qualifier.  In some cases will return <code>this</code>.
   */
  public XQualifierTerm cleanup();
}
