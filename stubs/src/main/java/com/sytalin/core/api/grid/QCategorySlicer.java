package com.sytalin.core.api.grid;

/** Stand-in for the host's or the maker's com.sytalin.core.api.grid.QCategorySlicer: only what the plug-ins call. */
public interface QCategorySlicer {
}
