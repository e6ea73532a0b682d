package com.subx.columnstore.internal.query.scalar;

/** Stand-in for the host's or the maker's com.subx.columnstore.internal.query.scalar.DateTimeFields: only what the plug-ins call. */
public class DateTimeFields {
}
