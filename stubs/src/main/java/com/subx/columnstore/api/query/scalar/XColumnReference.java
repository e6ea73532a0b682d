package com.subx.columnstore.api.query.scalar;

/** Stand-in for the host's or the maker's com.subx.columnstore.api.query.scalar.XColumnReference: only what the plug-ins call. */
public class XColumnReference {
}
