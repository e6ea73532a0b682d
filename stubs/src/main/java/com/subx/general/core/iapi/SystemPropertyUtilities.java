package com.subx.general.core.iapi;

/** Stand-in for the host's or the maker's com.subx.general.core.iapi.SystemPropertyUtilities: only what the plug-ins call. */
public class SystemPropertyUtilities {
}
