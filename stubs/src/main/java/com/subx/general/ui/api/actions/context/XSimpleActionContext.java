package com.subx.general.ui.api.actions.context;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.actions.context.XSimpleActionContext: only what the plug-ins call. */
public class XSimpleActionContext {
}
