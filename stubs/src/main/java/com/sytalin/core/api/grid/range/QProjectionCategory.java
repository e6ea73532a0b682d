package com.sytalin.core.api.grid.range;

/** Stand-in for the host's or the maker's com.sytalin.core.api.grid.range.QProjectionCategory: only what the plug-ins call. */
public interface QProjectionCategory {
}
