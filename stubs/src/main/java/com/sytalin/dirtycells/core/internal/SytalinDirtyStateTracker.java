package com.sytalin.dirtycells.core.internal;

/** Stand-in for the host's or the maker's com.sytalin.dirtycells.core.internal.SytalinDirtyStateTracker: only what the plug-ins call. */
public class SytalinDirtyStateTracker {
}
