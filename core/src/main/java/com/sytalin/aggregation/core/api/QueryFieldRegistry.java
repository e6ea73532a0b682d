/*
 * Registry that creates QueryField subclasses by factory name and adds three concrete field kinds
 * to whatever the base registry primes; getProducedType reports QueryField as the common type of
 * every entry.
 */
package com.sytalin.aggregation.core.api;

import com.subx.general.core.iapi.factory.AbstractFactoryRegistry;
import com.subx.general.core.iapi.factory.GenericFactory;

public class QueryFieldRegistry extends AbstractFactoryRegistry<QueryField>
{
    private static final String sQualifierFieldFactoryName = "com.sytalin.aggregation.core.QualifierField";
    private static final String sQuantizedFieldFactoryName = "com.sytalin.aggregation.core.QuantizedField";
    private static final String sSummarizedFieldFactoryName = "com.sytalin.aggregation.core.SummarizedField";

    @Override
    protected void prime()
    {
        // Runs the base priming before these registrations so its entries stay in place.
        super.prime();

        // Each entry is keyed by its class's name constant, and lookups must use those strings.
        register( sQualifierFieldFactoryName, GenericFactory.create( sQualifierFieldFactoryName, QualifierField.class ) );
        register( sQuantizedFieldFactoryName, GenericFactory.create( sQualifierFieldFactoryName, QuantizedField.class ) );
        register( sSummarizedFieldFactoryName, GenericFactory.create( sQualifierFieldFactoryName, SummarizedField.class ) );
    }

    @Override
    public Class<QueryField> getProducedType()
    {
        return QueryField.class;
    }
}
