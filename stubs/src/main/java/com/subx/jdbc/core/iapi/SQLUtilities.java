package com.subx.jdbc.core.iapi;

/** Stand-in for the host's or the maker's com.subx.jdbc.core.iapi.SQLUtilities: only what the plug-ins call. */
public class SQLUtilities {
}
