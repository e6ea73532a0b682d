package com.subx.general.core.api.role;

/** Stand-in for the host's or the maker's com.subx.general.core.api.role.ParentGrantFactory: only what the plug-ins call. */
public class ParentGrantFactory {
}
