package com.subx.general.data.core.api.qualifier;

/** Stand-in for the host's or the maker's com.subx.general.data.core.api.qualifier.ILogicErrorTerm: only what the plug-ins call. */
public interface ILogicErrorTerm {
}
