/*
 * Declares a logical qualifier term that joins child qualifier terms under a LogicalOperator.
 * QualifierTermFactory builds one through cFactory, adding the left and right terms in order and
 * then setting the operator.
 */
package com.sytalin.aggregation.core.api.qualifier;

import com.sytalin.aggregation.core.internal.qualifier.LogicalQualifierTerm;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.iapi.factory.GenericFactory;
import com.subx.general.data.core.api.qualifier.IQualifierLogicalTerm;
import com.subx.general.data.core.api.qualifier.LogicalOperator;

/**
 * Suppresses the deprecation warning caused by the nested Type enum, which is itself marked
 * deprecated.
 */
@SuppressWarnings("deprecation")
public interface XLogicalQualifierTerm extends XQualifierTerm, IQualifierLogicalTerm {

	@Deprecated
	public enum Type {
		And, Or
	}

	public static final IFactory<XLogicalQualifierTerm> cFactory = GenericFactory.create(LogicalQualifierTerm.class);

	public void addTerm(XQualifierTerm newTerm);

	public void addTerm(XQualifierTerm newTerm, int index);

	/**
	 * Clones the current expression and returns the clone
	 * @return the clone
	 */
	@Override
	public XLogicalQualifierTerm clone();

	public void setOperator(LogicalOperator lo);
}
