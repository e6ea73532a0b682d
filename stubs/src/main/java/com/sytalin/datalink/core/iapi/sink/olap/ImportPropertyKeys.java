package com.sytalin.datalink.core.iapi.sink.olap;

/** Stand-in for the host's or the maker's com.sytalin.datalink.core.iapi.sink.olap.ImportPropertyKeys: only what the plug-ins call. */
public class ImportPropertyKeys {
}
