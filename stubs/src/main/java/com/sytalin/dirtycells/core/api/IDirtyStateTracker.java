package com.sytalin.dirtycells.core.api;

/** Stand-in for the host's or the maker's com.sytalin.dirtycells.core.api.IDirtyStateTracker: only what the plug-ins call. */
public interface IDirtyStateTracker {
}
