package com.subx.general.core.api.context;

/** Stand-in for the host's or the maker's com.subx.general.core.api.context.XGlobalContext: only what the plug-ins call. */
public class XGlobalContext {
}
