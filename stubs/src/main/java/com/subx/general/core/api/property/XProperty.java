package com.subx.general.core.api.property;

/** Stand-in for the host's or the maker's com.subx.general.core.api.property.XProperty: only what the plug-ins call. */
public class XProperty {
}
