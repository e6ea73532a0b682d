package com.subx.general.core.api.change;

/** Stand-in for the host's or the maker's com.subx.general.core.api.change.ValueChange: only what the plug-ins call. */
public class ValueChange {
}
