package com.subx.jdbc.core.iapi.meta;

/** Stand-in for the host's or the maker's com.subx.jdbc.core.iapi.meta.DatabaseColumn: only what the plug-ins call. */
public class DatabaseColumn {
}
