package com.subx.columnstore.api.query.scalar;

/** Stand-in for the host's or the maker's com.subx.columnstore.api.query.scalar.XBetween: only what the plug-ins call. */
public class XBetween {
}
