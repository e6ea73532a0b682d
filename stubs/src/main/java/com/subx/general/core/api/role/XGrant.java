package com.subx.general.core.api.role;

/** Stand-in for the host's or the maker's com.subx.general.core.api.role.XGrant: only what the plug-ins call. */
public class XGrant {
}
