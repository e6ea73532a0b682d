package com.subx.columnstore.api.query.aggregation;

/** Stand-in for the host's or the maker's com.subx.columnstore.api.query.aggregation.XAggregation: only what the plug-ins call. */
public class XAggregation {
}
