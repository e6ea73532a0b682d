package com.subx.general.core.iapi.property;

/** Stand-in for the host's or the maker's com.subx.general.core.iapi.property.XXMLTagRegistry: only what the plug-ins call. */
public class XXMLTagRegistry {
}
