package com.subx.general.core.api.permission;

/** Stand-in for the host's or the maker's com.subx.general.core.api.permission.XPermission: only what the plug-ins call. */
public class XPermission {
}
