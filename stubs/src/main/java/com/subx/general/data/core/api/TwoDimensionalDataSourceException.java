package com.subx.general.data.core.api;

/** Stand-in for the host's or the maker's com.subx.general.data.core.api.TwoDimensionalDataSourceException: only what the plug-ins call. */
public class TwoDimensionalDataSourceException {
}
