/*
 * Registers three expression factories (field, grouped field and value) under fixed string keys.
 * prime fills the registry, and getProducedType reports XExpression as the type every factory
 * yields.
 */
package com.sytalin.aggregation.core.internal.qualifier;

import com.sytalin.aggregation.core.api.qualifier.XExpression;
import com.subx.general.core.iapi.factory.AbstractFactoryRegistry;

/**
 * Registry of expressions
 **/
public class Registry extends AbstractFactoryRegistry<XExpression>
{
	@Override
	protected void prime()
	{
		// Each key maps to a factory class nested in Expression.
		register("com.sytalin.aggregation.core.FieldExpression", new Expression.FieldExpressionFactory());
		register("com.sytalin.aggregation.core.GroupedFieldExpression", new Expression.GroupedFieldExpressionFactory());
		register("com.sytalin.aggregation.core.ValueExpression", new Expression.ValueExpressionFactory());
	}

	public Class<XExpression> getProducedType()
	{
		return XExpression.class;
	}

}
