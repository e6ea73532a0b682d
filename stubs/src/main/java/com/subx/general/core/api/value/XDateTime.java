package com.subx.general.core.api.value;

/** Stand-in for the host's or the maker's com.subx.general.core.api.value.XDateTime: only what the plug-ins call. */
public class XDateTime {
}
