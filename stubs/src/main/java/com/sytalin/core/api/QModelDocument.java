package com.sytalin.core.api;

/** Stand-in for the host's or the maker's com.sytalin.core.api.QModelDocument: only what the plug-ins call. */
public interface QModelDocument {
}
