package com.sytalin.datalink.core.api;

/** Stand-in for the host's or the maker's com.sytalin.datalink.core.api.QPrimaryKeyCategory: only what the plug-ins call. */
public interface QPrimaryKeyCategory {
}
