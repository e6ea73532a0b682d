package com.sytalin.engine.api.permission;

/** Stand-in for the host's or the maker's com.sytalin.engine.api.permission.IntRange: only what the plug-ins call. */
public class IntRange {
}
