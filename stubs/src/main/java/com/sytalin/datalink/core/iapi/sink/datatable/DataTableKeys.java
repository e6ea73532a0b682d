package com.sytalin.datalink.core.iapi.sink.datatable;

/** Stand-in for the host's or the maker's com.sytalin.datalink.core.iapi.sink.datatable.DataTableKeys: only what the plug-ins call. */
public class DataTableKeys {
}
