package com.subx.general.data.core.iapi;

/** Stand-in for the host's or the maker's com.subx.general.data.core.iapi.TwoDimensionalDataSourceRegistry: only what the plug-ins call. */
public class TwoDimensionalDataSourceRegistry {
}
