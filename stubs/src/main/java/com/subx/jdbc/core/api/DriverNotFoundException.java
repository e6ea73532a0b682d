package com.subx.jdbc.core.api;

/** Stand-in for the host's or the maker's com.subx.jdbc.core.api.DriverNotFoundException: only what the plug-ins call. */
public class DriverNotFoundException {
}
