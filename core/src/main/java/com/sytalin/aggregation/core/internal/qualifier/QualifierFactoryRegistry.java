/*
 * Maps the type identifiers used for stored qualifier terms to the factories that build each term
 * kind: comparator, logical, grouping, invalid and SQL. The mappings are registered when the
 * registry runs prime. All but the invalid term take their factory from a constant on the matching
 * interface.
 */
package com.sytalin.aggregation.core.internal.qualifier;

import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XGroupingTerm;
import com.sytalin.aggregation.core.api.qualifier.XLogicalQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XSQLQualifierTerm;
import com.subx.general.core.iapi.factory.AbstractFactoryRegistry;
import com.subx.general.core.iapi.factory.GenericFactory;

public class QualifierFactoryRegistry extends AbstractFactoryRegistry<XQualifierTerm>
{
    @Override
    protected void prime ()
    {
        register("com.sytalin.aggregation.ComparatorQualifierTerm", XComparatorQualifierTerm.cFactory);
        register("com.sytalin.aggregation.LogicalQualifierTerm", XLogicalQualifierTerm.cFactory);
        register("com.sytalin.aggregation.GroupingQualifierTerm", XGroupingTerm.cFactory);
        // The invalid-term kind has no interface factory constant, so a generic factory is built
        // from its implementation class.
        register("com.sytalin.aggregation.InvalidQualifierTerm", GenericFactory.create(InvalidQualifier.class));
        register("com.sytalin.aggregation.SQLQualifierTerm", XSQLQualifierTerm.cFactory);
    }

    /**
     * Declares XQualifierTerm as the type every registered factory produces.
     */
    public Class<XQualifierTerm> getProducedType ()
    {
        return XQualifierTerm.class;
    }
}
