package com.subx.general.data.core.iapi.jdbc;

/** Stand-in for the host's or the maker's com.subx.general.data.core.iapi.jdbc.JDBCUtilities: only what the plug-ins call. */
public class JDBCUtilities {
}
