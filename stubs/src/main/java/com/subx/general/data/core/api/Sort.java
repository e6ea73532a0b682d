package com.subx.general.data.core.api;

/** Stand-in for the host's or the maker's com.subx.general.data.core.api.Sort: only what the plug-ins call. */
public class Sort {
}
