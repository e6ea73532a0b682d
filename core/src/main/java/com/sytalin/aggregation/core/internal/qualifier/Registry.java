/*
 * Maps identifiers of stored qualifier expressions to the factories that build them: field,
 * grouped field, value and formula-backed expressions. The mappings are registered when prime
 * runs.
 */
package com.sytalin.aggregation.core.internal.qualifier;

import com.sytalin.aggregation.core.api.qualifier.XQualifierExpression;
import com.subx.general.core.iapi.factory.AbstractFactoryRegistry;

public class Registry extends AbstractFactoryRegistry<XQualifierExpression> {

    @Override
    protected void prime ()
    {
        register("com.sytalin.aggregation.core.FieldExpression", new Expression.FieldExpressionFactory());
        register("com.sytalin.aggregation.core.GroupedFieldExpression", new Expression.GroupedFieldExpressionFactory());
        register("com.sytalin.aggregation.core.ValueExpression", new Expression.ValueExpressionFactory());
        // The evaluated-expression identifier is built by the FormulaExpression factory, not by
        // one of the nested Expression factories.
        register("com.sytalin.aggregation.core.EvaluatedQExpression", new FormulaExpression.Factory());
    }

    public Class<XQualifierExpression> getProducedType ()
    {
        return XQualifierExpression.class;
    }
}
