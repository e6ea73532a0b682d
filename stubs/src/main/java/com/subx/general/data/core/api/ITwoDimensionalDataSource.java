package com.subx.general.data.core.api;

/** Stand-in for the host's or the maker's com.subx.general.data.core.api.ITwoDimensionalDataSource: only what the plug-ins call. */
public interface ITwoDimensionalDataSource {
}
