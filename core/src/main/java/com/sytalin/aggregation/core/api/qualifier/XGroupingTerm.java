package com.sytalin.aggregation.core.api.qualifier;

import com.sytalin.aggregation.core.internal.qualifier.GroupingQualifierTerm;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.data.core.api.qualifier.IQualifierGroupingTerm;

/**
 * Decorates one grouped term. Whether the group is negated is chosen when
 * Factory.create(isNegated) is called.
 */
public interface XGroupingTerm extends XQualifierTerm, IQualifierGroupingTerm {

	public static final Factory cFactory = new GroupingQualifierTerm.FactoryImpl();

	/**
	 * Provides access to the term that this one decorates
	 * @return that term
	 */
	public XQualifierTerm getGroupedTerm();
	
	public interface Factory extends IFactory<XGroupingTerm> {

		XGroupingTerm create(boolean isNegated);
		
	}

}
