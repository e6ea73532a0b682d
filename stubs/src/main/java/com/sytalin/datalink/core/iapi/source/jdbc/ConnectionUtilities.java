package com.sytalin.datalink.core.iapi.source.jdbc;

/** Stand-in for the host's or the maker's com.sytalin.datalink.core.iapi.source.jdbc.ConnectionUtilities: only what the plug-ins call. */
public class ConnectionUtilities {
}
