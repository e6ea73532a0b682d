package com.subx.columnstore.api.column;

/** Stand-in for the host's or the maker's com.subx.columnstore.api.column.XColumn: only what the plug-ins call. */
public class XColumn {
}
