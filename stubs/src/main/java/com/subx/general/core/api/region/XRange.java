package com.subx.general.core.api.region;

/** Stand-in for the host's or the maker's com.subx.general.core.api.region.XRange: only what the plug-ins call. */
public class XRange {
}
