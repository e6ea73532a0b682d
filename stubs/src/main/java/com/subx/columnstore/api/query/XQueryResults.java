package com.subx.columnstore.api.query;

/** Stand-in for the host's or the maker's com.subx.columnstore.api.query.XQueryResults: only what the plug-ins call. */
public class XQueryResults {
}
