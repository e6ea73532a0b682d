package com.sytalin.engine.api.formula;

/** Stand-in for the host's or the maker's com.sytalin.engine.api.formula.FunctionParameterType: only what the plug-ins call. */
public enum FunctionParameterType {
	cValue, cValueList
}
