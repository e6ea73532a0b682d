package com.subx.general.core.api.context;

/** Stand-in for the host's or the maker's com.subx.general.core.api.context.XThreadContext: only what the plug-ins call. */
public class XThreadContext {

	public static final XThreadContext cInstance = new XThreadContext();

	public Object getContextObject(Class<?> type) {
		return XGlobalContext.cInstance.getContextObject(type);
	}
}
