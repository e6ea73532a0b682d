/*
 * Registers the factories for comparator and logical qualifier terms under fixed identifiers, in a
 * registry whose produced type is XQualifierTerm.
 */
package com.sytalin.aggregation.core.internal.qualifier;

import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XLogicalQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.subx.general.core.iapi.factory.AbstractFactoryRegistry;

public class QualifierFactoryRegistry extends AbstractFactoryRegistry<XQualifierTerm>
{

	/*
	 * (non-Javadoc)
	 * @see com.subx.general.core.iapi.factory.AbstractFactoryRegistry#prime()
	 */
	@Override
	protected void prime()
	{
		// These identifiers are the registry keys; renaming one changes the name under which that
		// factory is looked up.
		register("com.sytalin.aggregation.ComparatorQualifierTerm", XComparatorQualifierTerm.cFactory); //$NON-NLS-1$
		register("com.sytalin.aggregation.LogicalQualifierTerm", XLogicalQualifierTerm.cFactory); //$NON-NLS-1$

	}

	/*
	 * (non-Javadoc)
	 * @see com.subx.general.core.iapi.factory.FactoryRegistry#getProducedType()
	 */
	public Class<XQualifierTerm> getProducedType()
	{
		return XQualifierTerm.class;
	}

}
