package com.subx.general.core.iapi.util;

/** Stand-in for the host's or the maker's com.subx.general.core.iapi.util.ObjectUtilities: only what the plug-ins call. */
public class ObjectUtilities {
}
