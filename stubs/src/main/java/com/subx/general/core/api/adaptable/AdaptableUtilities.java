package com.subx.general.core.api.adaptable;

/** Stand-in for the host's or the maker's com.subx.general.core.api.adaptable.AdaptableUtilities: only what the plug-ins call. */
public class AdaptableUtilities {
}
