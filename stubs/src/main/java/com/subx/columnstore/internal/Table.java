package com.subx.columnstore.internal;

/** Stand-in for the host's or the maker's com.subx.columnstore.internal.Table: only what the plug-ins call. */
public class Table {
}
