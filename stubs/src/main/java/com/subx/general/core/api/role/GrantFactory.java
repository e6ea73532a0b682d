package com.subx.general.core.api.role;

/** Stand-in for the host's or the maker's com.subx.general.core.api.role.GrantFactory: only what the plug-ins call. */
public class GrantFactory {
}
