package com.subx.columnstore.api;

/** Stand-in for the host's or the maker's com.subx.columnstore.api.XColumnDefinition: only what the plug-ins call. */
public class XColumnDefinition {
}
