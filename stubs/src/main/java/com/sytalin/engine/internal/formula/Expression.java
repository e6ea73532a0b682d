package com.sytalin.engine.internal.formula;

/** Stand-in for the host's com.sytalin.engine.internal.formula.Expression: only what the plug-ins call. */
import com.sytalin.engine.api.QExpression;
import com.sytalin.engine.api.formula.FunctionParameterType;

public abstract class Expression implements QExpression {
	public abstract void setDesiredType(FunctionParameterType type);
}
